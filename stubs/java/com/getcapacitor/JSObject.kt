// Stand-in for the Capacitor host: the JSON object and array types passed to and from the web side.
package com.getcapacitor

import org.json.JSONArray
import org.json.JSONObject

/** A JSON object whose `put` returns the object itself, for chaining. */
class JSObject : JSONObject {
    /**
     * getString is not overridden: a missing key throws as in JSONObject, unlike Capacitor's
     * JSObject, which gives null.
     */
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

/** A JSON array. */
class JSArray : JSONArray()
