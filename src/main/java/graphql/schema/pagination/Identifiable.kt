/*
 * Gives paged items an id, which is matched against a cursor's starting id.
 */
package graphql.schema.pagination

interface Identifiable {
    val id: Any?
}
