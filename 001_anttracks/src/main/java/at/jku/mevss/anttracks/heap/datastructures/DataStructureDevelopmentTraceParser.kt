/*
 * Parses a heap trace between fromTime and toTime and gives DataStructureDevelopmentEventHandler
 * callbacks into this parser's own state. gcPoint records each new GC time. When that time equals
 * fromTime, gcPoint snapshots the workspace as an index-based heap and builds one MovingObject per
 * data structure head address. checkMoves limits address updates to the window. startSlaveThreads
 * reports the workspace's last GC time before parsing, so a trace that starts at fromTime gets its
 * snapshot then.
 */
package at.jku.mevss.anttracks.heap.datastructures

import at.jku.mevss.anttracks.heap.DetailedHeap
import at.jku.mevss.anttracks.heap.IndexBasedHeap
import at.jku.mevss.anttracks.heap.io.MetaDataReaderConfig
import at.jku.mevss.anttracks.heap.symbols.Symbols
import at.jku.mevss.anttracks.parser.ErrorHandler
import at.jku.mevss.anttracks.parser.ParsingInfo
import at.jku.mevss.anttracks.parser.ThreadLocalHeap
import at.jku.mevss.anttracks.parser.TraceParsingEventHandler
import at.jku.mevss.anttracks.parser.TraceSlaveParser
import at.jku.mevss.anttracks.parser.heap.HeapTraceParser
import at.jku.mevss.anttracks.parser.printing.AdditionalPrintingEventHandler
import at.jku.mevss.anttracks.util.MutableLong
import java.util.concurrent.BlockingQueue
import java.util.function.BiFunction

class DataStructureDevelopmentTraceParser @Throws(Exception::class) constructor(symbols: Symbols, readerConfig: MetaDataReaderConfig, fromTime: Long, toTime: Long) :
        HeapTraceParser(symbols, readerConfig, fromTime, toTime) {

    /**
     * Stays -1 until the first call to gcPoint.
     */
    var latestTime: Long = -1
        private set
    var initialIndexHeap: IndexBasedHeap? = null
        private set
    var addresses: Array<MovingObject>? = null
        private set

    init {
        addEventHandler(BiFunction { heap, _ -> AdditionalPrintingEventHandler(heap) })
    }

    override fun startSlaveThreads(queueSize: MutableLong?, masterQueue: BlockingQueue<ThreadLocalHeap>?, workspace: DetailedHeap?, handler: ErrorHandler?, check: Boolean, parsingInfo: ParsingInfo?): List<TraceSlaveParser<DetailedHeap>> {
        gcPoint(workspace!!.lastGCTime)
        return super.startSlaveThreads(queueSize, masterQueue, workspace, handler, check, parsingInfo)
    }

    override fun createMainEventHandler(parsingInfo: ParsingInfo?): TraceParsingEventHandler {
        // These are references, so the handler sees later assignments to addresses and the current
        // latestTime.
        return DataStructureDevelopmentEventHandler(workspace, symbols, parsingInfo!!, ::checkMoves, ::gcPoint, ::addresses)
    }

    private fun checkMoves(): Boolean {
        return latestTime >= fromTime && latestTime <= toTime
    }

    private fun gcPoint(time: Long) {
        // A repeated time does nothing, so a second report of the same GC does not rebuild the
        // snapshot.
        if (latestTime != time) {
            latestTime = time

            if (latestTime == fromTime) {
                // If no reported time is exactly fromTime, addresses stays null and nothing is
                // tracked.
                initialIndexHeap = workspace.toIndexBasedHeap()
                addresses = initialIndexHeap!!.dataStructures.map { MovingObject(initialIndexHeap!!.getAddress(it.headIdx)) }.toTypedArray()
            }
        }
    }
}
