/*
 * Follows a set of tracked objects, held as MovingObject entries, through garbage collections by
 * hooking the heap event handler's GC callbacks. At each GC start and end it passes the GC time to
 * reportGCFun. A full GC, or a GC info event for one space, marks every tracked object lying in
 * the collected spaces. Single moves and region moves hand the old and new addresses to
 * updateAddress. At GC end, tracked objects that died stop being tracked and all move info is
 * cleared.
 */
package at.jku.mevss.anttracks.heap.datastructures

import at.jku.mevss.anttracks.heap.DetailedHeap
import at.jku.mevss.anttracks.heap.objects.ObjectInfo
import at.jku.mevss.anttracks.heap.space.Space
import at.jku.mevss.anttracks.heap.space.SpaceType
import at.jku.mevss.anttracks.heap.symbols.Symbols
import at.jku.mevss.anttracks.parser.EventType
import at.jku.mevss.anttracks.parser.ParserGCInfo
import at.jku.mevss.anttracks.parser.ParsingInfo
import at.jku.mevss.anttracks.parser.ThreadLocalHeap
import at.jku.mevss.anttracks.parser.TraceParser
import at.jku.mevss.anttracks.parser.heap.HeapEventHandler
import at.jku.mevss.anttracks.util.TraceException

class DataStructureDevelopmentEventHandler(
        initialHeap: DetailedHeap,
        val symbols: Symbols,
        val parsingInfo: ParsingInfo,
        val checkMovesFun: () -> Boolean,
        val reportGCFun: (Long) -> Unit,
        val dataStructures: () -> Array<MovingObject>?
) :
        HeapEventHandler(initialHeap, symbols, parsingInfo) {

    override fun doParseGCStart(gcInfo: ParserGCInfo?, start: Long, end: Long, check: Boolean) {
        super.doParseGCStart(gcInfo, start, end, check)
        // The time is reported before anything reads dataStructures(), so the parser can build the
        // tracked array for this GC first.
        reportGCFun(gcInfo!!.time)

        if (gcInfo.type.full) {
            heap.spacesUncloned.forEach { markObjectsInSpaceForCollection(it) }
        }
    }

    override fun doParseGCEnd(gcInfo: ParserGCInfo?, threadlocalHeap: ThreadLocalHeap?, start: Long, end: Long, failed: Boolean, check: Boolean) {
        super.doParseGCEnd(gcInfo, threadlocalHeap, start, end, failed, check)
        reportGCFun(gcInfo!!.time)
        // dataStructures() reads the current array on each call; it stays null until the parser
        // reaches its start time, and until then these calls do nothing.
        dataStructures()?.filter { it.died() }?.forEach { it.stopTracking() }
        dataStructures()?.forEach { it.clearMoveInfo() }

        if (TraceParser.CONSISTENCY_CHECK) {
            // Negative addresses are skipped. Every other tracked address must have an object
            // after the GC, and any failed lookup is rethrown as the same TraceException.
            dataStructures()?.filter { it.currentAddress >= 0 }?.forEach {
                try {
                    heap.getObjectInFront(it.currentAddress) ?: throw TraceException(
                            String.format(
                                    "Object expected at address %,d but not found!",
                                    it.currentAddress
                            )
                    )
                } catch (ex: Exception) {
                    throw TraceException(
                            String.format(
                                    "Object expected at address %,d but not found!",
                                    it.currentAddress
                            )
                    )
                }
            }
        }
    }

    @Throws(TraceException::class)
    override fun doGCMove(type: EventType?, threadLocalHeap: ThreadLocalHeap?, obj: ObjectInfo?, fromAddr: Long, toAddr: Long, toSpaceType: SpaceType?): Long {
        // The tracked address follows the address the superclass returns, not the toAddr argument.
        val newAddr = super.doGCMove(type, threadLocalHeap, obj, fromAddr, toAddr, toSpaceType)
        updateAddress(fromAddr, newAddr)
        return newAddr
    }

    override fun doParseGCInfo(index: Int, gcId: Int) {
        super.doParseGCInfo(index, gcId)
        val space = heap.getSpace(index)
        markObjectsInSpaceForCollection(space)
    }

    override fun doParseGCMoveRegion(
            type: EventType?,
            fromAddr: Long,
            toAddr: Long,
            toSpaceType: SpaceType?,
            numOfObjects: Int,
            threadLocalHeap: ThreadLocalHeap?
    ): List<ObjectInfo> {
        val moveInfo = super.doParseGCMoveRegion(type, fromAddr, toAddr, toSpaceType, numOfObjects, threadLocalHeap)

        // Example: a region moved from 1000 to 5000 holding objects of size 16 and 24 updates 1000
        // to 5000, then 1016 to 5016.
        val fromToDiff = toAddr - fromAddr
        var currentAddr = fromAddr

        // the objects of the region lie one after another, so each one's address follows from the sizes before it
        moveInfo.forEach {
            updateAddress(currentAddr, currentAddr + fromToDiff)
            currentAddr += it.size
        }

        return moveInfo
    }

    private fun markObjectsInSpaceForCollection(space: Space) {
        // The space covers the half-open range from address up to, but not including, end.
        val spaceContainFunction = { ds: MovingObject -> ds.currentAddress >= space.info.address && ds.currentAddress < space.info.end }

        dataStructures()?.filter(spaceContainFunction)?.forEach { it.markInCollectedSpace() }
    }

    private fun updateAddress(from: Long, to: Long) {
        // Outside the parser's time window, no tracked address changes.
        if (!checkMovesFun()) return

        // Only the first entry at that address moves; any other entry at the same address keeps
        // it.
        dataStructures()?.firstOrNull { it.currentAddress == from }?.apply { move(to) }
    }
}
