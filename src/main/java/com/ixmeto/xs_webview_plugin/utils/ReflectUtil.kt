/*
 * Finds members by name on an object's class or its superclasses and makes them accessible, so
 * private ones can be used.
 */
package com.ixmeto.xs_webview_plugin.utils

import android.content.Intent

/** Reaches the FlutterActivity's non-public members. */
object ReflectUtil {
    /** Calls the no-argument method [name] declared on obj's class or a superclass; null when obj is null. */
    fun invokeGetFlutterEngineMethod(obj: Any?, name: String): Any? {
        // Searched from the runtime class up to Object; the nearest declaration wins.
        var type: Class<*>? = obj?.javaClass
        while (type != null) {
            val method = type.declaredMethods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
            if (method != null) return method.apply { isAccessible = true }.invoke(obj)
            type = type.superclass
        }
        // Also null when no class in the chain declares such a method.
        return null
    }

    /** The value of field [name] of obj, declared on its class or a superclass. */
    fun getParentDeclaredField(obj: Any?, name: String): Any {
        var type: Class<*>? = obj!!.javaClass
        while (type != null) {
            val field = type.declaredFields.firstOrNull { it.name == name }
            // A field holding null throws NullPointerException, so the result is never null.
            if (field != null) return field.apply { isAccessible = true }.get(obj)!!
            type = type.superclass
        }
        throw NoSuchFieldException(name)
    }

    /** Calls target's method [name](int, int, Intent). */
    fun invokeOnActivityResultMethod(target: Any, name: String, requestCode: Int?, resultCode: Int?, data: Intent?) {
        // Only target's own class is searched; the codes fill int parameters, so neither may be
        // null.
        target.javaClass.getDeclaredMethod(name, Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(target, requestCode, resultCode, data)
    }
}
