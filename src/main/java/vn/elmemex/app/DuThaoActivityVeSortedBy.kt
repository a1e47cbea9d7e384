package vn.elmemex.app

import java.util.Comparator

import kotlin.comparisons.compareValues

/** PDF lên đầu, rồi Word, rồi tệp khác. */
class DuThaoActivityVeSortedBy<T> : Comparator<TepLenh> {
    /**
     * Ranks 0, 1, 2; a file flagged both PDF and Word ranks as PDF.
     */
    override fun compare(o: TepLenh, o2: TepLenh): Int =
        compareValues(
            if (o.laPdf) 0 else if (o.laWord) 1 else 2,
            if (o2.laPdf) 0 else if (o2.laWord) 1 else 2,
        )
}
