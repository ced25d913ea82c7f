/*
 * Turns profile JSON into a VehicleProfile and throws on any unknown key, wrong type or
 * out-of-range value. parse checks the root keys and schema version. It reads the carplay links
 * and inverts them so each signal learns its single target. It then builds every signal through
 * signal() and checks each link against its built signal with validate(). The Map helpers return
 * null for a missing key (false or an empty list for bool and list) and throw on a wrong type.
 */
package com.evvelin.xcertplay.vehicle.profile

/** Parses strict schema 2 and derives signal services only from explicit links. */
internal object VehicleProfileParser {
    fun parse(json: String): VehicleProfile {
        val root = StrictProfileJson(json).parse()
        root.only("profile", setOf("schemaVersion", "id", "name", "notes", "match", "signals", "carplay"))
        // number() accepts only Double values, so the version must arrive as a JSON number equal
        // to 2.0.
        require(root.number("schemaVersion") == 2.0) { "Unsupported schemaVersion; this app reads schema 2" }
        val id = checkNotNull(root.string("id")) { "Missing id" }
        require(identifier.matches(id)) { "Invalid profile id" }

        val signalsJson = root["signals"].obj("signals")
        require(signalsJson.size in 1..500) { "signals must list 1 to 500 properties" }
        // A missing carplay block counts as an empty map, and any key that CarPlayTarget.of does
        // not recognise aborts with the list of known keys.
        val links = (root["carplay"] ?: emptyMap<String, Any?>()).obj("carplay").map { (key, value) ->
            val target = CarPlayTarget.of(key) ?: error("Unknown CarPlay value: $key; known: ${CarPlayTarget.entries.map { it.key }}")
            target to (value as? String ?: error("carplay.$key must name a signal"))
        }.toMap()
        // Groups targets by the signal they name, so each signal maps to at most one target; for
        // example, {"speed":"s1","wheelSpeed":"s1"} throws here.
        val targetBySignal = links.entries.groupBy({ it.value }, { it.key }).mapValues { (signalId, targets) ->
            require(targets.size == 1) { "Signal $signalId feeds more than one CarPlay value" }
            targets.single()
        }
        val signals = signalsJson.map { (signalId, value) ->
            signal(signalId, value.obj("signals.$signalId"), targetBySignal[signalId])
        }
        // This runs after every signal is built, so a link naming an absent signal id is reported
        // here rather than inside signal().
        links.forEach { (target, signalId) ->
            val signal = checkNotNull(signals.firstOrNull { it.id == signalId }) { "carplay.${target.key} names unknown signal $signalId" }
            validate(target, signal)
        }
        // The two targets must be both present or both absent.
        require(links.containsKey(CarPlayTarget.WHEEL_SPEED) == links.containsKey(CarPlayTarget.GEAR)) {
            "wheelSpeed and gear must be mapped together"
        }

        val match = (root["match"] ?: emptyMap<String, Any?>()).obj("match")
        match.only("match", setOf("androidSdk", "package", "requires"))
        return VehicleProfile(
            id = id,
            name = root.string("name") ?: id,
            notes = root.string("notes").orEmpty(),
            androidSdk = match.whole("androidSdk", 1L..1000L)?.toInt(),
            servicePackage = match.string("package"),
            requires = match.list("requires").map { PropertyKey(property(it as? String ?: error("requires lists property names or IDs"))) },
            signals = signals,
            carplay = links,
        )
    }

    /**
     * The cast only checks that the value is a Map; the key and value types are not verified.
     */
    private fun Any?.obj(name: String): Map<String, Any?> = this as? Map<String, Any?> ?: error("$name must be object")

    private fun Map<String, Any?>.string(key: String) = this[key]?.let { it as? String ?: error("$key must be string") }
    private fun Map<String, Any?>.number(key: String) = this[key]?.let { it as? Double ?: error("$key must be number") }
    /**
     * For example, 250.0 passes as 250L, while 250.5 fails the remainder test before the range is
     * checked.
     */
    private fun Map<String, Any?>.whole(key: String, range: LongRange) = number(key)?.let {
        require(it % 1.0 == 0.0 && it.toLong() in range) { "$key must be an integer in $range" }
        it.toLong()
    }
    private fun Map<String, Any?>.bool(key: String) = this[key]?.let { it as? Boolean ?: error("$key must be boolean") } ?: false
    private fun Map<String, Any?>.list(key: String) = this[key]?.let { it as? List<*> ?: error("$key must be array") } ?: emptyList<Any>()

    /**
     * This only rejects extra keys; required keys are checked where they are read.
     */
    private fun Map<String, Any?>.only(where: String, allowed: Set<String>) =
        require(allowed.containsAll(keys)) { "Unsupported keys in $where: ${keys - allowed}" }

    private fun hex(value: String, what: String): Int {
        // One to eight hex digits go through Long, then toInt keeps the low 32 bits, so 0xFFFFFFFF
        // becomes -1.
        require(value.matches(Regex("0x[0-9a-fA-F]{1,8}"))) { "$what must be a standard property name or hex UInt32 string" }
        return value.substring(2).toLong(16).toInt()
    }

    /**
     * A standard property name takes precedence, and any other text must be a hex ID.
     */
    private fun property(value: String) =
        StandardVehicleProperties.byName(value)?.id ?: hex(value, "property")

    private fun signal(id: String, json: Map<String, Any?>, target: CarPlayTarget?): ProfileSignal {
        require(identifier.matches(id)) { "Invalid signal id: $id" }
        json.only(
            "signals.$id",
            setOf("property", "area", "type", "index", "name", "note", "unit", "scale", "offset", "enum", "direction", "pollMs", "maxAgeMs", "min", "max", "invalid", "ignoreStatus"),
        )
        val raw = checkNotNull(json.string("property")) { "signals.$id needs a property" }
        val propertyId = property(raw)
        val standard = StandardVehicleProperties.byId(propertyId)
        // An explicit type must match a PropertyType entry name exactly; otherwise the type is
        // taken from the property ID through PropertyType.of.
        val type = json.string("type")?.let {
            PropertyType.entries.firstOrNull { type -> type.name == it } ?: error("signals.$id: unsupported type $it")
        } ?: PropertyType.of(propertyId) ?: error("signals.$id: the property ID encodes no supported type; state one")
        val index = json.whole("index", 0L..1023L)?.toInt()
        // Vector types require an index and scalar types forbid one.
        require(type.vector == (index != null)) { "signals.$id: index is required for vector types and only for them" }
        val scale = json.number("scale") ?: 1.0
        val offset = json.number("offset") ?: 0.0
        require(scale.isFinite() && scale != 0.0 && offset.isFinite()) { "signals.$id: invalid scale/offset" }
        val unit = json.string("unit") ?: standard?.unit
        // For a standard property with a known unit, the profile may neither change the unit nor
        // apply a scale or offset.
        if (standard?.unit != null) {
            require(unit == standard.unit && scale == 1.0 && offset == 0.0) {
                "UNIT_CONVERSION_DUPLICATED_IN_AFFINE: ${standard.name} is already in ${standard.unit}"
            }
        }
        unit?.let { VehicleUnits.dimension(it) }
        // An explicit enum replaces the standard one entirely, and Boolean values are stored as
        // "true" or "false".
        val enum = json["enum"]?.obj("signals.$id.enum")?.mapValues { (_, value) ->
            when (value) {
                is String -> value
                is Boolean -> value.toString()
                else -> error("signals.$id.enum values must be strings or booleans")
            }
        } ?: standard?.enum ?: emptyMap()
        require(enum.size <= 256) { "signals.$id: enum too large" }
        if (enum.isNotEmpty()) {
            // BOOLEAN keys must be "true" or "false", other types need keys that parse as Long,
            // and FLOAT32 types cannot carry an enum at all.
            require(((type == PropertyType.BOOLEAN && enum.keys.all { it == "true" || it == "false" }) ||
                (type != PropertyType.BOOLEAN && enum.keys.all { it.toLongOrNull() != null })) &&
                    type !in setOf(PropertyType.FLOAT32, PropertyType.FLOAT32_VEC)) {
                "signals.$id: enum keys must be integers (or true/false for BOOLEAN)"
            }
            require(unit == null && scale == 1.0 && offset == 0.0) { "signals.$id: an enum has no unit or scale" }
        }
        val direction = json.string("direction")?.let {
            SpeedDirection.of(it) ?: error("signals.$id: direction is unsigned, forwardPositive or forwardNegative")
        } ?: standard?.direction
        // A direction, whether explicit or standard, needs a unit whose dimension is speed.
        if (direction != null) {
            require(unit != null && VehicleUnits.dimension(unit) == "speed") { "signals.$id: direction applies to speeds" }
        }
        // The fallback order is the explicit value, then the target's limit, then 30000; an
        // explicit value for a linked signal may not exceed the target's limit.
        val maxAge = json.whole("maxAgeMs", 200L..300000L) ?: target?.maxAgeMillis ?: 30000L
        if (target != null) {
            require(maxAge <= target.maxAgeMillis) { "signals.$id: ${target.key} allows at most ${target.maxAgeMillis} ms" }
        }
        val min = json.number("min")
        val max = json.number("max")
        if (min != null && max != null) require(min <= max) { "signals.$id: min exceeds max" }
        // Without an area, the key uses area 0.
        val area = json.string("area")?.let { hex(it, "area") } ?: 0
        // The name falls back to the standard name, then the raw property text, and pollMs falls
        // back to the target's poll interval, then 1000.
        return ProfileSignal(
            id = id,
            key = PropertyKey(propertyId, area),
            type = type,
            index = index,
            name = json.string("name") ?: standard?.name ?: raw,
            note = json.string("note").orEmpty(),
            unit = unit,
            scale = scale,
            offset = offset,
            enum = enum,
            direction = direction,
            pollMillis = json.whole("pollMs", 200L..60000L) ?: target?.pollMillis ?: 1000L,
            maxAgeMillis = maxAge,
            min = min,
            max = max,
            invalid = json.list("invalid").map { it as? Double ?: error("signals.$id.invalid lists numbers") }.toSet(),
            ignoreStatus = json.bool("ignoreStatus"),
            target = target,
        )
    }

    /**
     * Called only for linked signals, after signal() has already checked each signal on its own.
     */
    private fun validate(target: CarPlayTarget, signal: ProfileSignal) {
        val where = "carplay.${target.key} (${signal.id})"
        when (target.kind) {
            // A number target rejects enums and requires the signal's unit to share the target
            // unit's dimension, so the value can be converted.
            CarPlayTarget.Kind.NUMBER -> require(signal.enum.isEmpty() && signal.unit != null &&
                VehicleUnits.dimension(signal.unit) == VehicleUnits.dimension(target.unit!!)) { "$where needs a signal with a unit convertible to ${target.unit}" }
            // A BOOLEAN target accepts either a BOOLEAN-typed signal without an enum or an enum
            // whose values are all true or false.
            CarPlayTarget.Kind.BOOLEAN -> require(if (signal.enum.isEmpty()) signal.type == PropertyType.BOOLEAN else signal.enum.values.all { it == "true" || it == "false" }) { "$where needs a BOOLEAN property or an enum to true/false" }
            // Every enum value must be one of CarPlayTarget.gears.
            CarPlayTarget.Kind.GEAR -> require(signal.enum.isNotEmpty() && signal.enum.values.all { it in CarPlayTarget.gears }) { "$where needs an enum to P/R/N/D" }
        }
        // The WHEEL_SPEED target needs a direction on top of the unit check.
        if (target == CarPlayTarget.WHEEL_SPEED) require(signal.direction != null) { "$where needs a direction" }
    }

    /**
     * Used for both profile ids and signal ids: 1 to 100 letters, digits, dots, underscores or
     * hyphens.
     */
    private val identifier = Regex("[a-zA-Z0-9._-]{1,100}")
}
