/*
 * A vertical list view that shows payment options supplied by a PaymentWaysController. bind stores
 * the controller and hands the adapter a ControllerBridge so that items can reach the scope and
 * the controller's services. bind then starts two collectors in the caller's scope: one replaces
 * the adapter's items with each emitted list, and the other scrolls to each emitted position. As a
 * lifecycle observer, onStart calls the controller's start only once bind has run.
 */
package com.obvator.welritec.paylibnative.ui.widgets.paymentways

import adapters.PaymentWaysAdapter
import adapters.PaymentWaysItemDecoration
import analytics.PaymentAnalytics
import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import controllers.PaymentWaysController
import flow.PaymentFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import methods.PaymentMethods
import options.PaymentOptions
import res.R
import routing.Router
import scrolling.RecyclerViewScroller
import state.PaymentState

class PaymentWaysView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), DefaultLifecycleObserver {
    /**
     * This stays null until bind runs, so an onStart before bind starts nothing.
     */
    private var controller: PaymentWaysController? = null

    private val adapter = PaymentWaysAdapter()

    init {
        layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL,
            false
        )
        setupAdapter()
    }

    private fun setupAdapter() {
        setAdapter(adapter)
    }

    // Scrolls only when the position lies outside the visible range.
    private fun ensureVisible(position: Int) {
        // The cast relies on the LinearLayoutManager set in init not having been replaced.
        val layoutManager = layoutManager as LinearLayoutManager
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        val firstVisible = layoutManager.findFirstVisibleItemPosition()

        // For example, if items 2 to 5 are visible, position 7 scrolls and position 3 does not.
        // With no visible items, both finds return NO_POSITION (-1), so any position of 0 or more
        // scrolls.
        if (lastVisible < position || firstVisible > position) {
            RecyclerViewScroller.smoothScrollToPosition(this, position, SCROLL_SPEED)
        }
    }

    fun bind(controller: PaymentWaysController, scope: CoroutineScope) {
        this.controller = controller
        adapter.setCallbacks(ControllerBridge(controller, scope))
        // Both sizes are read in pixels from dimension resources and passed to the decoration as
        // offsets.
        val px = context.resources.getDimensionPixelSize(R.dimen.payment_option_decoration_px)
        val offsetPx = context.resources.getDimensionPixelSize(R.dimen.payment_option_decoration_offset_px)
        addItemDecoration(PaymentWaysItemDecoration(px, offsetPx))
        // The two collectors run independently and live as long as the given scope, so cancelling
        // that scope stops both list updates and scrolling.
        scope.launch {
            controller
                .getPaymentWays()
                .collect { options ->
                    adapter.setItems(options)
                }
        }

        scope.launch {
            controller
                .getScrollPosition()
                .collect { position ->
                    ensureVisible(position)
                }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        controller?.start()
    }

    companion object {
        private const val SCROLL_SPEED = 300f
    }

    /**
     * Gives the adapter the scope and the controller's router, methods, state, flow, options and
     * analytics, without handing it the view.
     */
    class ControllerBridge
    constructor(
        private val controller: PaymentWaysController,
        private val scope: CoroutineScope
    ) : PaymentWaysAdapter.Callbacks {
        override fun getScope(): CoroutineScope {
            return scope
        }

        override fun getRouter(): Router {
            return controller.getRouter()
        }

        override fun getPaymentMethods(): PaymentMethods {
            return controller.getPaymentMethods()
        }

        override fun getPaymentState(): PaymentState {
            return controller.getPaymentState()
        }

        override fun getPaymentFlow(): PaymentFlow {
            return controller.getPaymentFlow()
        }

        override fun getOptions(): PaymentOptions {
            return controller.getOptions()
        }

        override fun getAnalytics(): PaymentAnalytics {
            return controller.getAnalytics()
        }
    }
}
