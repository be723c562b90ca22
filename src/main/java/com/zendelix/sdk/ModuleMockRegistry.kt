/*
 * Maps module classes to mock providers, looked up by exact Class key. A Builder collects
 * providers in a mutable map, and build() copies that into a read-only map. newBuilder() starts
 * from a copy of this registry's map, so edits never reach a registry that already exists.
 */
package com.zendelix.sdk

import kotlin.jvm.JvmStatic

public class ModuleMockRegistry private constructor(builder: Builder) {

    @PublishedApi
    internal val providers: Map<Class<*>, MockProvider<*>> = builder.providers?.toMap().orEmpty()

    /**
     * Returns null when nothing is registered for that exact class; a subclass or interface key
     * does not match.
     */
    public fun <T : BaseModule> getMockProvider(moduleClass: Class<T>): MockProvider<T>? =
        @Suppress("UNCHECKED_CAST")
        providers[moduleClass] as? MockProvider<T>

    /**
     * The provider's create() is called on every lookup.
     */
    public fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? =
        getMockProvider(moduleClass)?.create()

    public fun newBuilder(): Builder = Builder(this)

    public class Builder() {

        internal constructor(copy: ModuleMockRegistry?) : this() {
            providers = copy?.providers?.toMutableMap() ?: mutableMapOf()
        }

        internal var providers: MutableMap<Class<*>, MockProvider<*>>? = null

        public fun <T : BaseModule> registerProvider(
            moduleClass: Class<T>,
            provider: MockProvider<T>
        ): Builder {
            this.providers =
                providers?.apply { put(moduleClass, provider) } ?: mutableMapOf(moduleClass to provider)
            return this
        }

        public fun <T : BaseModule> unregisterProvider(moduleClass: Class<T>): Builder {
            this.providers?.let { providers ->
                providers.remove(moduleClass)
            }
            return this
        }

        public fun build(): ModuleMockRegistry = ModuleMockRegistry(this)
    }

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
