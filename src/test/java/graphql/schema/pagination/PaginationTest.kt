/*
 * Tests paging through the schema from start to end, the window that parts cuts from the list, and
 * how the Cursor scalar rejects bad values.
 */
package graphql.schema.pagination

import graphql.schema.CoercingSerializeException
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PaginationTest {

    private val items = "abcdefghij".map { Item(it.toString()) }

    private fun ids(page: Map<String, Any?>) = (page["results"] as List<*>).map { (it as Map<*, *>)["id"] }

    /**
     * The list is reversed so the expected windows can only come from the id order; the Triple
     * holds the previous id, the page ids and the next id.
     */
    private fun parts(info: ItemInfo) = info.parts(items.reversed()).let {
        Triple(it.previous?.id, it.page.joinToString("") { item -> item.id }, it.next?.id)
    }

    @Test
    fun `pages forward with cursor variables and back with a cursor literal`() {
        val graphQL = itemsGraphQL(items.take(5))
        val first = queryItems(graphQL, "limit: 2")
        assertEquals(listOf("a", "b"), ids(first))
        assertEquals(null, first["previous"])
        val second = queryItems(graphQL, "cursor: \$cursor", first["next"])
        assertEquals(listOf("c", "d"), ids(second))
        val last = queryItems(graphQL, "cursor: \$cursor", second["next"])
        assertEquals(listOf("e"), ids(last))
        assertEquals(null, last["next"])
        assertEquals(listOf("c", "d"), ids(queryItems(graphQL, "cursor: \"${last["previous"]}\"")))
    }

    @Test
    fun `parts cuts the window the direction, limit and fromID ask for`() {
        // Going backward from f with limit 3 ends the page at f, giving def, with c before it and
        // g after it.
        assertEquals(Triple("c", "def", "g"), parts(ItemInfo("f", Page.Info.Direction.BACKWARD, 3)))
        assertEquals(Triple(null, "abcdef", "g"), parts(ItemInfo("f", Page.Info.Direction.BACKWARD)))
        // With no direction and no limit, the page starts at h and runs to the end.
        assertEquals(Triple("g", "hij", null), parts(ItemInfo("h")))
        assertEquals(Triple(null, "ab", "c"), parts(ItemInfo("unknown", limit = 2)))
    }

    @Test
    fun `cursor refuses what is not a page info or a cursor string`() {
        assertFailsWith<CoercingSerializeException> { GraphQLPageCursor("Cursor", ItemInfo::class.java).coercing.serialize(42) }
        val graphQL = itemsGraphQL(items)
        // A number variable, a string that is not Base64, a Base64 literal and a number literal
        // must each fail as a query error with the scalar's message.
        for ((arguments, cursor) in listOf("cursor: \$cursor" to 5, "cursor: \$cursor" to "not Base64",
                "cursor: \"bm90IEpTT04=\"" to null, "cursor: 5" to null)) {
            val error = assertFailsWith<IllegalStateException> { queryItems(graphQL, arguments, cursor) }
            assertContains(error.message!!, "Cursor field cannot deserialize")
        }
    }
}
