/*
 * Reads a binary contention trace from a byte channel and hands each decoded event to a
 * ContentionEventHandler in stream order. readToEnd first checks a 12-byte header holding magic,
 * version and flags, and may then wrap the channel in a decompressing one. It then loops over
 * chunks, each prefixed by a 4-byte length, and decodes events from each chunk until the chunk is
 * used up. After each chunk it reports the raw bytes consumed so far, and after the last chunk it
 * calls the handler's end; close closes the wrapped channel.
 */
package at.jku.mevss.concurrencyvisualizer.contentiondata.io;

import at.jku.mevss.concurrencyvisualizer.handler.ContentionEventHandler;
import at.jku.mevss.lockcontention.data.output.ByteBufferReader;
import at.jku.mevss.lockcontention.data.output.Constants;
import at.jku.mevss.lockcontention.data.output.ContentionDataFormat;
import at.jku.mevss.lockcontention.data.output.events.ContentionEvent;
import at.jku.mevss.lockcontention.data.output.events.MainThreadStartEvent;
import at.jku.mevss.lockcontention.data.output.events.MarkerEvent;
import at.jku.mevss.lockcontention.data.output.events.NewMonitorEvent;
import at.jku.mevss.lockcontention.data.output.events.NewStackEvent;
import at.jku.mevss.lockcontention.data.output.events.ThreadStartEvent;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import sun.evtracing.processing.io.Compression;
import sun.evtracing.processing.io.CountingReadableByteChannel;

public class ContentionChannelReader implements AutoCloseable {
	private final ReadableByteChannel channel;
	private final ContentionEventHandler handler;
	
	public ContentionChannelReader(ReadableByteChannel channel, ContentionEventHandler handler) {
		this.channel = channel;
		this.handler = handler;
	}
	
	@Override
	public void close() throws IOException {
		channel.close();
	}
	
	public void readToEnd(ProgressCallback callback) throws IOException {
		// The counting wrapper sits beneath any decompressor, so progress reports count raw input
		// bytes, not decoded ones.
		CountingReadableByteChannel input = new CountingReadableByteChannel(channel);
		ReadableByteChannel ch = input;
		// file header: magic, format version, flags
		ByteBuffer header = ByteBuffer.allocate(12);
		header.order(ContentionDataFormat.BYTE_ORDER);
		// a socket or pipe may deliver the 12 bytes in more than one read
		readFully(ch, header);
		header.rewind();
		if (header.getInt() != ContentionDataFormat.MAGIC) {
			throw new IOException("expected magic");
		}
		if (header.getInt() != ContentionDataFormat.VERSION) {
			throw new IOException("file version mismatch");
		}
		int flags = header.getInt();
		// Decompression applies only to what follows the header; the header itself is read from
		// the uncompressed stream.
		if ((flags & ContentionDataFormat.FLAG_COMPRESSED) != 0) {
			ch = Compression.createDecompressingChannel(ch);
		}
		
		// length-prefixed chunks of events
		header = ByteBuffer.allocate(4);
		header.order(ContentionDataFormat.BYTE_ORDER);
		// The buffer is rewound before each read so it fills from position zero; rewind never
		// returns null, so the loop ends only when tryReadFully finds a clean end of stream before
		// a length prefix, while a stream cut off inside a prefix throws EOFException.
		while (header.rewind() != null && tryReadFully(ch, header)) {
			header.rewind();
			int length = header.getInt();
			// Negative lengths are rejected before any allocation; a zero length gives an empty
			// chunk that yields no events.
			if (length < 0) {
				throw new IOException("invalid chunk length: " + length);
			}
			ByteBuffer data = readChunk(ch, length);
			data.order(ContentionDataFormat.BYTE_ORDER);
			data.rewind();
			ByteBufferReader reader = new ByteBufferReader(data);
			while (reader.hasMore()) {
				// The type byte is only peeked, not consumed, so each parse method reads it again
				// as part of its event.
				int eventType = reader.peekUnsignedByte();
				switch (eventType) {
					case Constants.EventType.CONTENTION_EVENT:
						handler.contention(ContentionEvent.parse(reader)); break;
					case Constants.EventType.THREAD_START_EVENT:
						handler.threadStart(ThreadStartEvent.parse(reader)); break;
					case Constants.EventType.MAIN_THREAD_START_EVENT:
						handler.mainThreadStart(MainThreadStartEvent.parse(reader)); break;
					case Constants.EventType.NEW_MONITOR_EVENT:
						handler.newMonitor(NewMonitorEvent.parse(reader)); break;
					case Constants.EventType.NEW_STACK_EVENT:
						handler.newStack(NewStackEvent.parse(reader)); break;
					case Constants.EventType.MARKER_EVENT:
						handler.marker(MarkerEvent.parse(reader)); break;
					case Constants.EventType.REDUCED_CONTENTION_EVENT:
						handler.contention(ContentionEvent.parseReduced(reader)); break;
					case Constants.EventType.REDUCED_THREAD_START_EVENT:
						handler.threadStart(ThreadStartEvent.parseReduced(reader)); break;
					case Constants.EventType.REDUCED_MAIN_THREAD_START_EVENT:
						handler.mainThreadStart(MainThreadStartEvent.parseReduced(reader)); break;
					case Constants.EventType.REDUCED_NEW_MONITOR_EVENT:
						handler.newMonitor(NewMonitorEvent.parseReduced(reader)); break;
					case Constants.EventType.REDUCED_NEW_STACK_EVENT:
						handler.newStack(NewStackEvent.parseReduced(reader)); break;
					// An unknown type aborts the whole read, since the event's size is unknown and
					// the rest of the chunk cannot be located.
					default:
						throw new IllegalArgumentException("unknown event type: " + eventType);
				}
			}
			// Progress reporting is optional; a null callback skips it.
			if (callback != null) {
				callback.totalInputBytesRead(input.bytesRead());
			}
		}
		// Reached only after a clean end of stream; any exception leaves the handler without an
		// end call.
		handler.end();
	}
	
	/**
	 * Reads until the buffer's limit is reached and returns false only when the channel ends
	 * before any byte arrives; an end after some bytes throws. Comparing total with limit relies
	 * on the buffer starting at position zero.
	 */
	private boolean tryReadFully(ReadableByteChannel ch, ByteBuffer buffer) throws IOException {
		int total = 0;
		do {
			int bytes = ch.read(buffer);
			if (bytes < 0) {
				if (total == 0) {
					return false;
				} else {
					throw new EOFException("mid-buffer");
				}
			}
			total += bytes;
		} while (total != buffer.limit());
		return true;
	}
	
	private void readFully(ReadableByteChannel ch, ByteBuffer buffer) throws IOException {
		if (!tryReadFully(ch, buffer)) {
			throw new EOFException("start");
		}
	}
	
	/**
	 * Reads exactly length bytes into a buffer that starts at no more than 65536 bytes and doubles
	 * as it fills, so a corrupt huge length is not allocated up front. For length 200000 the
	 * capacities go 65536, 131072, then 200000. The returned buffer sits at position length, so
	 * callers must rewind it.
	 */
	private ByteBuffer readChunk(ReadableByteChannel ch, int length) throws IOException {
		// grow the buffer only as data actually arrives
		ByteBuffer data = ByteBuffer.allocate(Math.min(length, 1 << 16));
		while (data.position() < length) {
			if (!data.hasRemaining()) {
				// The 2L keeps the doubling from overflowing int, and min keeps the final buffer
				// no larger than the chunk.
				ByteBuffer larger = ByteBuffer.allocate((int) Math.min(length, 2L * data.capacity()));
				// flip then put copies the bytes read so far, leaving larger positioned right
				// after them for the next read.
				data.flip();
				larger.put(data);
				data = larger;
			}
			if (ch.read(data) < 0) {
				throw new EOFException(data.position() == 0 ? "start" : "mid-buffer");
			}
		}
		return data;
	}
	
	/**
	 * Receives the cumulative count of raw input bytes after each chunk.
	 */
	public static interface ProgressCallback {
		public void totalInputBytesRead(long bytesRead);
	}
}
