package graphql.schema.pagination

import java.util.Comparator
import kotlin.math.min

/**
 * Page is a generic helper interface; A result list, and an optional
 * [next] [Info] or [previous] [Info].
 */
interface Page<T : Identifiable> {

    /**
     * [Parts] of a [Page]
     */
    data class Parts<T>(val previous: T?, val page: List<T>, val next: T?)

    /**
     * Contains information usually necessary to paginate over a list of [results]
     */
    interface Info<T : Identifiable> {

        /**
         * [Comparator] used to sort the results.
         * It is important this Comparator is valid and deterministic, otherwise pagination
         * over [T]s will result in duplicates or omitted [T]s.
         */
        val order: Comparator<T>

        /**
         * Start the retrieval of the results at this [T]'s id.
         * Can be used alongside [direction] to provide a window of values.
         */
        val fromID: Any?

        /**
         * A direction specifying to retrieve the previous or next set of results (after having picked
         * from [fromID])
         */
        val direction: Direction?

        /**
         * Limit of results in this [Page]
         */
        val limit: Int?

        /**
         * Parts of the [results]
         */
        fun parts(results: Iterable<T>): Parts<T> {
            val sortedResults: List<T> = results.sortedWith(this@Info.order)
            // A null or unmatched fromID starts at index 0. Ids compare with ==, so fromID must
            // match id in both type and value.
            val indexOfFromID: Int = fromID?.let { fromID ->
                sortedResults.indexOfFirst { it.id == fromID }
                    .takeIf { it != -1 }
            }
                ?: 0

            val limit: Int? = this@Info.limit

            // A null direction behaves as FORWARD. With 10 results, fromID at index 5 and limit 3,
            // BACKWARD gives [3, 6) and ends on fromID, while FORWARD gives [5, 8).
            val (startIndexInclusive: Int, endIndexExclusive: Int) = this@Info.direction
                .takeIf { it == Page.Info.Direction.BACKWARD }
                ?.let {
                    if (limit == null) Pair(0, min(indexOfFromID + 1, sortedResults.size))
                    else Pair(maxOf(indexOfFromID + 1 - limit, 0), min(indexOfFromID + 1, sortedResults.size))
                }
                ?: if (limit == null) Pair(indexOfFromID, sortedResults.size)
                   else Pair(indexOfFromID, min(indexOfFromID + limit, sortedResults.size))

            // This is the item just before the window, or null when the window starts at 0.
            val previousResult: T? = when (startIndexInclusive) {
                0 -> null
                else -> sortedResults[startIndexInclusive - 1]
            }
            // This is the item just after the window, or null when the window reaches the end.
            val nextResult: T? = when {
                endIndexExclusive == sortedResults.size -> null
                else -> sortedResults[endIndexExclusive]
            }

            // A negative limit puts the end before the start, and subList then throws.
            val pageResults: List<T> = sortedResults.subList(startIndexInclusive, endIndexExclusive)
            return Page.Parts(
                previous = previousResult,
                page = pageResults,
                next = nextResult)
        }

        enum class Direction { FORWARD, BACKWARD }
    }

    val results: List<T>
    val next: Info<T>?
    val previous: Info<T>?
}
