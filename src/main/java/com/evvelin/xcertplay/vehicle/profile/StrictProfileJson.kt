/*
 * Parses a profile text as strict JSON into insertion-ordered maps, lists, strings, doubles,
 * booleans and nulls, throwing on any malformed or oversized input. A single index walks the
 * source: each reader starts at its token, consumes it and leaves index just past it, with space()
 * skipping whitespace between tokens. Caps bound total length, nesting, array size and string
 * length. The index is never reset, so parse() works once per instance.
 */
package com.evvelin.xcertplay.vehicle.profile

class StrictProfileJson(private val source: String) {
    private var index = 0
    fun parse(): Map<String, Any?> {
        require(source.length <= 1048576) { "Profile exceeds 1 MiB" }
        val value = value(0)
        space()
        require(index == source.length) { "Trailing JSON" }
        // Arrays or scalars at the root fail here; only an object is accepted.
        return value as? Map<String, Any?> ?: error("JSON root must be object")
    }
    private fun space() { while (index < source.length && source[index] in " \r\n\t") index++ }
    private fun value(depth: Int): Any? {
        // The root is read at depth 0 and each object or array adds 1, so a value at depth 25 is
        // refused.
        require(depth <= 24) { "JSON nesting limit" }
        space(); require(index < source.length) { "Incomplete JSON" }
        return when (source[index]) {
            '{' -> obj(depth); '[' -> array(depth); '"' -> string(); 't' -> literal("true", true)
            'f' -> literal("false", false); 'n' -> literal("null", null); else -> number()
        }
    }
    private fun obj(depth: Int): Map<String, Any?> { index++; val result = linkedMapOf<String, Any?>(); space()
        if (source.getOrNull(index) == '}') { index++; return result }
        // A repeated key fails instead of letting the later value overwrite the earlier one.
        while (true) { space(); val key = string(); require(!result.containsKey(key)) { "Duplicate key: $key" }
            space(); expect(':'); result[key] = value(depth + 1); space()
            if (source.getOrNull(index) == ',') index++ else break }
        expect('}'); return result
    }
    private fun array(depth: Int): List<Any?> { index++; val result = mutableListOf<Any?>(); space()
        if (source.getOrNull(index) == ']') { index++; return result }
        // After 1000 elements a further comma ends the loop, so a 1001st element is never read.
        while (result.size < 1000) { result += value(depth + 1); space()
            if (source.getOrNull(index) == ',') index++ else { expect(']'); return result } }
        throw IllegalArgumentException("JSON array limit")
    }
    private fun number(): Double { val start = index; while (index < source.length && source[index] in "-+0123456789.eE") index++
        val text = source.substring(start, index); require(Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matches(text)) { "Invalid number" }
        return text.toDouble().also { require(it.isFinite()) { "Non-finite number" } } }
    private fun string(): String { expect('"'); val result = StringBuilder(); while (index < source.length) {
        val code = source[index++]; if (code == '"') return result.toString()
        // Raw characters below U+0020 must appear escaped.
        require(code >= ' ') { "JSON control character" }
        if (code != '\\') result.append(code) else {
            require(index < source.length); when (val escape = source[index++]) {
                '"' -> result.append('"'); '\\' -> result.append('\\'); '/' -> result.append('/')
                'b' -> result.append('\b'); 'f' -> result.append('\u000C'); 'n' -> result.append('\n')
                'r' -> result.append('\r'); 't' -> result.append('\t'); 'u' -> { require(index + 4 <= source.length)
                    result.append(source.substring(index, index + 4).toInt(16).toChar()); index += 4 }
                else -> error("Invalid JSON escape")
            }
        }
        // Checked after each appended character, so a string fails as soon as it passes 8192
        // characters.
        require(result.length <= 8192) { "JSON string limit" } }
        error("Unterminated string") }
    private fun expect(value: Char) { require(source.getOrNull(index) == value) { "Expected $value at $index" }; index++ }
    /**
     * Only the first letter chose this branch, so the whole word is checked here; "nul" or "tru"
     * fail.
     */
    private fun literal(value: String, result: Any?): Any? { require(source.startsWith(value, index)); index += value.length; return result }
}
