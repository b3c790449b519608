/*
 * Builds a GraphQL schema whose items field pages over a fixed list, with a Cursor scalar that
 * carries ItemInfo between requests. The data fetcher takes the cursor argument, or a fresh
 * ItemInfo holding only the limit, and asks it for the page and its neighbours. Each neighbour
 * becomes a new ItemInfo that starts at that item's id, faces the right way and keeps the same
 * limit. queryItems sends one query and returns its items map, and main pages through until next
 * is null.
 */
package graphql.schema.pagination

import graphql.ExecutionInput
import graphql.GraphQL
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser

/**
 * An item of the example, identified by its name.
 */
data class Item(override val id: String) : Identifiable

/**
 * The example's cursor content: items sorted by name. [order] has no backing field, so Gson
 * leaves it out of the cursor.
 */
data class ItemInfo(
    override val fromID: String? = null,
    override val direction: Page.Info.Direction? = null,
    override val limit: Int? = null
) : Page.Info<Item> {
    /**
     * Sorting by id makes each page depend on the ids alone, not on the order of the given list.
     */
    override val order: Comparator<Item> get() = compareBy { it.id }
}

/**
 * One page of items, with cursors to the pages beside it.
 */
class ItemPage(
    override val results: List<Item>,
    override val next: ItemInfo?,
    override val previous: ItemInfo?
) : Page<Item>

/**
 * The example's schema: one query field that pages over [items].
 */
fun itemsGraphQL(items: List<Item>): GraphQL {
    val sdl = """
        scalar Cursor
        type Item { id: String }
        type ItemPage { results: [Item] next: Cursor previous: Cursor }
        type Query { items(cursor: Cursor, limit: Int): ItemPage }
    """
    val wiring = RuntimeWiring.newRuntimeWiring()
        .scalar(GraphQLPageCursor("Cursor", ItemInfo::class.java))
        .type("Query") { type ->
            type.dataFetcher("items") { env ->
                val info: ItemInfo = env.getArgument("cursor") ?: ItemInfo(limit = env.getArgument("limit"))
                val parts = info.parts(items)
                // With items a to e and limit 2, the first page is a and b: next starts at c going
                // forward, and previous is null.
                ItemPage(parts.page,
                    parts.next?.let { ItemInfo(it.id, Page.Info.Direction.FORWARD, info.limit) },
                    parts.previous?.let { ItemInfo(it.id, Page.Info.Direction.BACKWARD, info.limit) })
            }
        }
        .build()
    return GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(SchemaParser().parse(sdl), wiring)).build()
}

/**
 * Runs the items field with [arguments] and, if given, the [cursor] variable; gives the page as a map.
 */
fun queryItems(graphQL: GraphQL, arguments: String, cursor: Any? = null): Map<String, Any?> {
    // The variable is declared only when a cursor is passed, so literal and limit-only queries
    // declare none.
    val declaration = if (cursor == null) "" else "(\$cursor: Cursor)"
    val query = "query$declaration { items($arguments) { results { id } next previous } }"
    val result = graphQL.execute(ExecutionInput.newExecutionInput(query).variables(mapOf("cursor" to cursor)))
    // A failed query becomes an IllegalStateException carrying the error text, which the tests
    // match.
    check(result.errors.isEmpty()) { result.errors.toString() }
    return result.getData<Map<String, Map<String, Any?>>>().getValue("items")
}

/**
 * Pages forward over the names given as arguments, two at a time, then back one page.
 */
fun main(args: Array<String>) {
    val graphQL = itemsGraphQL(args.map(::Item))
    var page = queryItems(graphQL, "limit: 2").also(::println)
    while (page["next"] != null) {
        page = queryItems(graphQL, "cursor: \$cursor", page["next"]).also(::println)
    }
    // The last previous cursor is placed in the query as a string literal, which goes through
    // literal parsing and not variable coercion.
    page["previous"]?.let { println(queryItems(graphQL, "cursor: \"$it\"")) }
}
