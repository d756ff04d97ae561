/*
 * Base fragment that turns entries in its argument bundle into properties, and keeps a set of
 * subscriptions tied to the view's lifetime. All of those subscriptions are unsubscribed in
 * onDestroyView.
 */
package com.fenrolio.android

import androidx.fragment.app.Fragment
import com.fenrolio.android.common.FragmentArgsHelper
import com.fenrolio.android.common.observable.Subscription
import com.fenrolio.android.common.observable.SubscriptionSet
import com.fenrolio.android.util.bundles.BundleProperty
import com.fenrolio.android.util.bundles.BundlePropertyFactory
import com.raizlabs.coreutils.functions.Delegate
import kotlin.reflect.KClass

open class PMDFragment : Fragment() {

    /**
     * Built on first use, which happens when a subclass's argument properties are initialized.
     */
    val argsHelper: FragmentArgsHelper by lazy {
        FragmentArgsHelper(this)
    }

    protected fun <T : Any> createArgsProperty(key: String, c: KClass<T>): BundleProperty<T> {
        return BundlePropertyFactory.create(argsHelper.arguments, key, c)
    }

    protected fun <T : Any> createArgsProperty(key: String, c: Class<T>): BundleProperty<T> {
        return createArgsProperty(key, c.kotlin)
    }

    /**
     * Reified, so the value class comes from T. For example,
     * createArgsProperty("skipFindContacts", false) infers Boolean.
     */
    inline fun <reified T : Any> createArgsProperty(key: String, defaultValue: T? = null): BundleProperty<T> {
        return BundlePropertyFactory.create(argsHelper.arguments, key, T::class, defaultValue)
    }

    protected val viewCreatedSubscriptions = SubscriptionSet()

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends every subscription added through addViewCreatedSubscription once the view is
        // destroyed.
        viewCreatedSubscriptions.unsubscribe()
    }

    protected fun addViewCreatedSubscription(subscription: Subscription) {
        viewCreatedSubscriptions.addSubscription(subscription)
    }

    // Runs the action with the host activity if attached; returns whether it ran.
    @Suppress("UNCHECKED_CAST")
    protected fun <T> runActivityAction(action: Delegate<T>): Boolean = activity?.let { action.execute(it as T); true } ?: false
}
