/*
 * Implements KClass over a bare Java Class for use without full Kotlin reflection. isInstance
 * sends classes found in classIndices to AnimationStateUtils.isFunctionOfArity with their list
 * position, and checks all others with Class.isInstance. Names prefer ClassNameMappings and fall
 * back to the Class's own names. Equality and hashing use javaObjectType, so a primitive class and
 * its boxed class compare equal.
 */
package unnamed

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.jvm.javaObjectType
import kotlin.reflect.KClass

internal class KClassReference(override val jClass: Class<*>) : KClass<Any>, ClassRef {

    override fun isInstance(value: Any?): Boolean {
        // Function0 to Function4 sit at positions 0 to 4, so for them the index matches the arity.
        val index = classIndices[jClass]

        // Otherwise a primitive class is swapped for its boxed one, because Class.isInstance on a
        // primitive class is false for every value; int.class with the value 5 checks Integer and
        // gives true.
        return if (index != null) {
            AnimationStateUtils.isFunctionOfArity(index, value)
        } else {
            (if (jClass.isPrimitive) jClass.kotlin.javaObjectType else jClass).isInstance(value)
        }
    }

    override val qualifiedName: String?
        get() {
            val j = jClass

            if (j.isAnonymousClass || j.isLocalClass) return null

            // Only arrays of primitives get a mapped name plus "Array"; arrays of objects, or a
            // primitive the mapping lacks, give "kotlin.Array".
            if (j.isArray) {
                val componentType = j.componentType
                if (componentType.isPrimitive) {
                    return ClassNameMappings.kotlinQualifiedName(componentType.name)?.plus("Array") ?: "kotlin.Array"
                }
                return "kotlin.Array"
            }

            return ClassNameMappings.kotlinQualifiedName(j.name) ?: j.canonicalName
        }

    override val simpleName: String?
        get() {
            val j = jClass

            if (j.isAnonymousClass) return null

            // Strips the enclosing method or constructor name plus "$": "run$Helper" inside run
            // gives "Helper". If that prefix is missing the name stays whole, and the split at the
            // first "$" applies only when there is neither an enclosing method nor an enclosing
            // constructor.
            if (j.isLocalClass) {
                val simple = j.simpleName
                val enclosingMethod = j.enclosingMethod
                if (enclosingMethod != null) {
                    return simple.substringAfter(enclosingMethod.name + "$", simple)
                }
                val enclosingConstructor = j.enclosingConstructor
                if (enclosingConstructor != null) {
                    return simple.substringAfter(enclosingConstructor.name + "$", simple)
                }
                return simple.substringAfter('$', simple)
            }

            if (j.isArray) {
                val componentType = j.componentType
                if (componentType.isPrimitive) {
                    return ClassNameMappings.kotlinSimpleName(componentType.name)?.plus("Array") ?: "Array"
                }
                return "Array"
            }

            return ClassNameMappings.kotlinSimpleName(j.name) ?: j.simpleName
        }

    override fun equals(other: Any?) = other is KClassReference && this.javaObjectType == other.javaObjectType

    override fun hashCode() = javaObjectType.hashCode()

    override fun toString() = "$jClass (Kotlin reflection is not available)"

    internal companion object {
        /**
         * Maps each class to its position; associate keeps the last position for a repeated key,
         * so androidx.compose.runtime.internal.a maps to 21.
         */
        private val classIndices = listOf(
            Function0::class.java,
            Function1::class.java,
            Function2::class.java,
            Function3::class.java,
            Function4::class.java,
            ComposeRuntimeMarker::class.java,
            ComposeRuntimeMarkerB::class.java,
            androidx.compose.runtime.internal.a::class.java,
            ComposeRuntimeMarkerC::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            ComposeRuntimeMarkerD::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            androidx.compose.runtime.internal.a::class.java,
            ComposeRuntimeMarkerE::class.java
        ).withIndex().associate { it.value to it.index }
    }
}
