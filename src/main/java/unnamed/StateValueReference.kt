/*
 * A reflective, readable property reference whose get and invoke both return the value read
 * through its receiver.
 */
package unnamed

class StateValueReference(
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int
) :
    ReflectiveCallable(receiver, owner, name, signature, flags),
    z81 {
    override fun getReflectionOwner(): s81 {
        return this
    }

    override fun get(): Any? {
        return (receiver as androidx.compose.runtime.w).value
    }

    override fun invoke(): Any? {
        return get()
    }
}
