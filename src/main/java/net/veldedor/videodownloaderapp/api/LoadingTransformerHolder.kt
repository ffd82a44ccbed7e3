/*
 * Supplies RxJava transformers, applied with compose(), that tie a loading indicator to an
 * Observable's subscribe, error and complete events. The view variant swaps a content view for a
 * progress view on subscribe and swaps back on error. The dialog variant shows a LoadingDialog on
 * subscribe and dismisses it on error or completion. Because these hooks touch views and dialogs,
 * the events must be signalled on the main thread.
 */
package net.veldedor.videodownloaderapp.api

import android.view.View
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.widget.dialog.LoadingDialog

class LoadingTransformerHolder {

    /**
     * This is a named companion object, so the factories are called on the class itself without an
     * instance.
     */
    companion object LoadingTransformers {
        /**
         * 以加载View的方式
         */
        fun <T> forViews(contentView: View, progressView: View): ObservableTransformer<T, T> {
            return ViewSwitchTransformer(contentView, progressView)
        }

        /**
         * 以加载Dialog的方式
         */
        fun <T> forDialog(dialog: LoadingDialog): ObservableTransformer<T, T> {
            // Making the dialog cancelable lets the user close it before the stream ends; the
            // dismiss steps below then find it not showing.
            dialog.setCancelable(true)
            return DialogLoadingTransformer(
                dialog
            )
        }

        internal class ViewSwitchTransformer<T>(private val contentView: View,
                                                private val progressView: View) : ObservableTransformer<T, T> {
            override fun apply(upstream: Observable<T>): ObservableSource<T> {
                // Only subscribe and error switch views. Completion runs a no-op, so the progress
                // view stays visible until the caller restores the content view.
                return upstream
                    .doOnSubscribe(ProgressStartConsumer())
                    .doOnError(ErrorViewConsumer())
                    .doOnComplete(EmptyCompleteAction)
            }

            /**
             * This is an inner class so it can reach the transformer's two views; the subscription
             * argument is ignored.
             */
            internal inner class ProgressStartConsumer : Consumer<Any> {
                @Throws(Exception::class)
                override fun accept(o: Any?) {
                    contentView.visibility = View.GONE
                    progressView.visibility = View.VISIBLE
                }
            }

            internal inner class ErrorViewConsumer : Consumer<Any> {

                @Throws(Exception::class)
                override fun accept(t: Any?) {
                    GLog.d("error")
                    contentView.visibility = View.VISIBLE
                    progressView.visibility = View.GONE
                }
            }

            /**
             * A stateless no-op shared by every ViewSwitchTransformer.
             */
            object EmptyCompleteAction : Action {
                @Throws(Exception::class)
                override fun run() {
                    //ignore
                }
            }

        }

        internal class DialogLoadingTransformer<T>(
            private val dialog: LoadingDialog
        ) : ObservableTransformer<T, T> {
            override fun apply(upstream: Observable<T>): ObservableSource<T> {
                return upstream
                    .doOnSubscribe(DialogShowConsumer())
                    .doOnError(DialogDismissConsumer())
                    .doOnComplete(DialogDismissAction())
            }

            internal inner class DialogShowConsumer : Consumer<Any> {
                @Throws(Exception::class)
                override fun accept(o: Any?) {
                    dialog.show()
                }
            }

            internal inner class DialogDismissConsumer : Consumer<Any> {
                @Throws(Exception::class)
                override fun accept(t: Any?) {
                    // The isShowing check keeps dismiss from running on a dialog the user already
                    // cancelled. The completion action below repeats the same check.
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }

            internal inner class DialogDismissAction : Action {
                @Throws(Exception::class)
                override fun run() {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }
        }
    }
}
