/*
 * Builds a tree of step-running nodes over one shared transaction context. Each StateNode drives
 * one StepHandler chain, and a child node hands control back to its parent once its chain is done.
 * A root has no parent and gets a DefaultOutcomeNotifier, and startChild passes the same context,
 * scheduler, callbacks and notifier down, so a child reports through the same objects as its
 * parent. The node also acts as the OutcomeNotifier, ResponseHandler and TransactionContext it was
 * given, forwarding each call to notifier, callbacks or context. execute sends work through the
 * scheduler, and ExceptionHandler turns failures into try-again or error outcomes.
 */
package com.sdk.state

import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.talrolio.mpos.sdk.cardreader.config.ReaderConfiguration
import com.talrolio.mpos.sdk.core.emv.tlv.Tlv
import com.talrolio.mpos.sdk.data.external.TerminalCAPublicKey
import com.talrolio.mpos.sdk.transaction.TransactionData
import com.talrolio.mpos.sdk.transaction.outcome.TransactionOutcome
import com.talrolio.mpos.sdk.transaction.outcome.TryAgainOutcomeType
import com.talrolio.mpos.sdk.transaction.outcome.UiRequest
import com.talrolio.mpos.sdk.transaction.processing.ProcessingData
import com.sdk.connection.Connection
import com.s.ed.ResponseHandler
import com.sdk.context.StepListener
import com.sdk.context.TransactionContext
import com.sdk.error.ReaderException
import com.sdk.job.JobException
import com.sdk.record.CardRecord
import com.sdk.record.RecordQuery
import com.sdk.record.RecordStore
import com.sdk.reflect.MethodCache
import com.sdk.selection.SelectedApplication
import com.sdk.session.Session
import com.sdk.step.StepHandler
import com.sdk.support.LoopCounter
import com.sdk.task.Task
import com.sdk.task.TaskScheduler
import com.s.util.LazyFactory
import java.lang.reflect.Method
import java.util.concurrent.CancellationException

/**
 * A node in the step tree. The private constructor is reached only through the public constructor
 * or startChild, so parent is non-null only for children created by another node.
 */
class StateNode<Data> private constructor(
    internal val resolver: Resolver<Data>,
    private val chain: StepHandler<in StateNode<Data>>,
    private val parent: StateNode<*>?,
    private val context: TransactionContext,
    private val scheduler: TaskScheduler,
    private val callbacks: ResponseHandler,
    private val notifier: OutcomeNotifier
) : OutcomeNotifier, ResponseHandler, TransactionContext {

    /**
     * Creates a root node: parent is null, so complete on this node resumes no one, and the
     * notifier is a new DefaultOutcomeNotifier built over the same context and callbacks.
     */
    constructor(
        resolver: Resolver<Data>,
        chain: StepHandler<in StateNode<Data>>,
        context: TransactionContext,
        scheduler: TaskScheduler,
        callbacks: ResponseHandler
    ) : this(
        resolver,
        chain,
        null,
        context,
        scheduler,
        callbacks,
        DefaultOutcomeNotifier(context, callbacks)
    )

    /**
     * Creates a child with this node as parent and the shared context, scheduler, callbacks and
     * notifier, then starts it at once. When the child's chain finishes, its complete calls this
     * node's proceed.
     */
    fun <T> startChild(resolver: Resolver<T>, chain: StepHandler<in StateNode<T>>) {
        StateNode(resolver, chain, this, context, scheduler, callbacks, notifier).start()
    }

    /**
     * Runs a context-level step as a child node whose data comes from a ContextResolver, so the
     * step resumes this node when it ends.
     */
    override fun runStep(step: ContextStep<TransactionContext>) {
        startChild(ContextResolver(), step)
    }

    /**
     * Does nothing once the shared context reports completion, so no chain is entered after the
     * transaction has finished.
     */
    fun start() {
        if (context.isComplete()) {
            return
        }
        chain.enter(this)
    }

    /**
     * Exits the chain before resuming the parent, so the parent's proceed runs only after this
     * chain has left. For a root node, the chain is only exited.
     */
    fun complete() {
        chain.exit()
        parent?.proceed()
    }

    /**
     * Reached from a child's complete or from a step that wants to continue. It stops if the
     * context is complete, finishes the node if the chain reports done, and otherwise resumes the
     * chain with this node.
     */
    fun proceed() {
        if (context.isComplete()) {
            return
        }
        if (chain.isDone()) {
            complete()
            return
        }
        chain.resume(this)
    }

    /**
     * Schedules a task after delayMillis and attaches an empty first callback with block as the
     * second one. The task is returned so callers can hold or chain it.
     */
    fun postDelayed(delayMillis: Long, block: () -> Unit): Task<Unit> {
        val task = scheduler.schedule(delayMillis)
        task.then({ }, { block() })
        return task
    }

    /**
     * Schedules a task with no delay and launches function on it. block gets the result, and any
     * failure goes to an ExceptionHandler wrapping onError, which may be null.
     */
    fun <R> execute(
        function: () -> R,
        block: ((R) -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null
    ) {
        scheduler.schedule()
            .launch(function, block, ExceptionHandler(onError))
    }

    /**
     * Handles a failure from execute in two stages. It first invokes methods on the throwable
     * whose names come from decode, then picks an outcome: a handler-less non-JobException yields
     * a regular try-again, and a JobException yields an ERROR status.
     */
    private inner class ExceptionHandler(private val handler: ((Throwable) -> Unit)?) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) {
            try {
                // For a ReaderException, one method with a decoded name is invoked on e and its
                // result is discarded.
                if (e is ReaderException) {
                    val methodName = arrayOfNulls<Any>(1)
                    decode(
                        (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                        ((Process.getThreadPriority(0) + 20) shr 6) + 10,
                        Color.rgb(0, 0, 0) + 16777216,
                        methodName
                    )
                    Throwable::class.java.getMethod(methodName[0] as String).invoke(e)
                } else {
                    val methodName = arrayOfNulls<Any>(1)
                    val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    decode(
                        Color.green(0).toChar(),
                        (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 8,
                        (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1) + 10,
                        methodName
                    )
                    // If the first decoded method returns null, e itself is used as the target for
                    // the second call, which must return an array.
                    val target = Throwable::class.java.getMethod(methodName[0] as String).invoke(e) ?: e
                    val arrayMethodName = arrayOfNulls<Any>(1)
                    decode(
                        (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                        13 - (ViewConfiguration.getLongPressTimeout() shr 16),
                        ExpandableListView.getPackedPositionType(0L) + 18,
                        arrayMethodName
                    )
                    val values = Throwable::class.java.getMethod(arrayMethodName[0] as String)
                        .invoke(target) as Array<*>
                    // The joined text is built but not used.
                    values.joinToString("\n")
                }
            } catch (t: Throwable) {
                // Reflective calls wrap errors thrown inside the invoked method, so the cause is
                // rethrown when present. Any such failure skips the outcome handling below.
                throw t.cause ?: t
            }
            // Any failure that is not a JobException goes to onError when one was given. Otherwise
            // it ends in a REGULAR try-again outcome through the notifier.
            if (e !is JobException) {
                if (handler == null) {
                    this@StateNode.onTryAgain(TryAgainOutcomeType.REGULAR)
                } else {
                    handler.invoke(e)
                }
            } else {
                // For a JobException, a method with a decoded name is invoked on e, and its result
                // decides whether an error status is raised.
                val result = try {
                    val scrollFriction = ViewConfiguration.getScrollFriction()
                    val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val methodName = arrayOfNulls<Any>(1)
                    decode(
                        ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1).toChar(),
                        (ViewConfiguration.getTouchSlop() shr 8) + 8,
                        10 - (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1),
                        methodName
                    )
                    Throwable::class.java.getMethod(methodName[0] as String).invoke(e)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
                // A CancellationException result raises no error status, so cancelled jobs end
                // quietly.
                if (result !is CancellationException) {
                    this@StateNode.onStatus(TerminalState.ERROR)
                }
            }
        }
    }

    /**
     * The value is supplied by LazyFactory.create from a DataProvider, which asks resolver to
     * resolve it against this node.
     */
    val data: Data by LazyFactory.create(DataProvider())

    private inner class DataProvider : () -> Data {
        override fun invoke(): Data = resolver.resolve(this@StateNode)
    }

    /**
     * Outcome, UI requests and public-key lookups go straight to the callbacks handler.
     */
    override fun onOutcome(outcome: TransactionOutcome) {
        callbacks.onOutcome(outcome)
    }

    override fun onUiRequest(request: UiRequest) {
        callbacks.onUiRequest(request)
    }

    override fun findPublicKey(rid: String, keyIndex: String): TerminalCAPublicKey? =
        callbacks.findPublicKey(rid, keyIndex)

    /**
     * The outcome signals from here to onCardRemoved all forward to the shared notifier, so every
     * node in the tree reports through the same object.
     */
    override fun onApproved() {
        notifier.onApproved()
    }

    override fun onDeclined() {
        notifier.onDeclined()
    }

    override fun onTryAgain(type: TryAgainOutcomeType) {
        notifier.onTryAgain(type)
    }

    override fun onOnlineRequest() {
        notifier.onOnlineRequest()
    }

    override fun onSelectNext() {
        notifier.onSelectNext()
    }

    override fun onStatus(
        state: Int,
        identifier: UiRequest.MessageIdentifier?,
        flag: Boolean
    ) {
        notifier.onStatus(state, identifier, flag)
    }

    override fun onEndApplication() {
        notifier.onEndApplication()
    }

    override fun onTryAnotherInterface() {
        notifier.onTryAnotherInterface()
    }

    override fun onCardRemoved() {
        notifier.onCardRemoved()
    }

    /**
     * Every TransactionContext member from here to the end of the class forwards to the shared
     * context, so state such as records, selection and completion is common to the whole tree.
     */
    override fun startStep(
        step: ContextStep<TransactionContext>,
        listener: StepListener
    ) {
        context.startStep(step, listener)
    }

    override fun stop() {
        context.stop()
    }

    override fun addRecord(record: CardRecord) {
        context.addRecord(record)
    }

    override val transactionData: TransactionData
        get() = context.transactionData

    override fun markCheckpoint() {
        context.markCheckpoint()
    }

    override fun reset() {
        context.reset()
    }

    override fun isActive(): Boolean = context.isActive()

    override val executionTime: Long
        get() = context.executionTime
    override val connection: Connection
        get() = context.connection
    override val readerTime: Long
        get() = context.readerTime
    override val listener: StepListener
        get() = context.listener
    override val config: ReaderConfiguration
        get() = context.config

    override fun isComplete(): Boolean = context.isComplete()

    override val processingData: ProcessingData
        get() = context.processingData

    override fun hasRecord(query: RecordQuery): Boolean = context.hasRecord(query)

    override fun isConnected(): Boolean = context.isConnected()

    override val selectedApplication: SelectedApplication
        get() = context.selectedApplication
    override val status: Int
        get() = context.status
    override fun selectApplication(application: SelectedApplication) {
        context.selectApplication(application)
    }

    override val session: Session
        get() = context.session
    override val recordStore: RecordStore
        get() = context.recordStore
    override val readTlv: Tlv?
        get() = context.readTlv

    override fun terminate() {
        context.terminate()
    }

    override fun finish() {
        context.finish()
    }

    override fun clear() {
        context.clear()
    }

    override fun cancel() {
        context.cancel()
    }

    companion object {
        private const val DECODE_KEY: Long = -6884227149767140957L

        private val DECODE_CHARS = CharArray(0)

        // Decodes a string from DECODE_CHARS; every step runs through methods looked up in MethodCache.
        private fun decode(seed: Char, count: Int, offset: Int, out: Array<Any?>) {
            try {
                val counter = LoopCounter()
                // Holds one Long per output character, filled in the first loop and narrowed in
                // the second.
                val decodeBuffer = LongArray(count)
                counter.index = 0
                // The loop never increments counter.index itself. The index changes only through
                // the reflective advance call at the end of each pass, so the loop ends only if
                // that call advances it.
                while (counter.index < count) {
                    val position = counter.index
                    val charArgs = arrayOf<Any?>(DECODE_CHARS[offset + position].code)
                    // Each reflective method is first looked up in MethodCache by a numeric id and
                    // loaded only when the cache has none.
                    var charMethod = MethodCache.get(1222047751)
                    if (charMethod == null) {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        charMethod = MethodCache.load(
                            (ViewConfiguration.getJumpTapTimeout() shr 16) + 35,
                            (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 66608,
                            (TextUtils.indexOf("", '0', 0) + 1).toChar(),
                            2076582628,
                            false,
                            "",
                            arrayOf<Class<*>>(Integer.TYPE)
                        )
                    }
                    // Turns the char code read at offset + position into a Long through a static
                    // method that takes one int.
                    val charValue = (charMethod as Method).invoke(null, *charArgs) as Long

                    // The second method combines that value with the position, DECODE_KEY and the
                    // seed's char code, so the same source char gives different results at
                    // different positions or seeds.
                    val keyArgs = arrayOf<Any?>(charValue, position.toLong(), DECODE_KEY, seed.code)
                    var keyMethod = MethodCache.get(1129725496)
                    if (keyMethod == null) {
                        keyMethod = MethodCache.load(
                            Process.getGidForName("") + 39,
                            41333 - TextUtils.indexOf("", "", 0),
                            (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                            1883694299,
                            false,
                            "",
                            arrayOf<Class<*>>(
                                java.lang.Long.TYPE,
                                java.lang.Long.TYPE,
                                java.lang.Long.TYPE,
                                Integer.TYPE
                            )
                        )
                    }
                    decodeBuffer[position] = (keyMethod as Method).invoke(null, *keyArgs) as Long

                    val advanceArgs = arrayOf<Any?>(counter, counter)
                    var advanceMethod = MethodCache.get(1928788749)
                    if (advanceMethod == null) {
                        val length = PointF.length(0.0f, 0.0f)
                        advanceMethod = MethodCache.load(
                            18 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1),
                            TextUtils.getOffsetBefore("", 0) + 16657,
                            (40143 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(),
                            1105601006,
                            false,
                            "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (advanceMethod as Method).invoke(null, *advanceArgs)
                }
                // Each buffered Long is narrowed to Int and then to Char, so only its low 16 bits
                // reach the string.
                val decoded = CharArray(count)
                counter.index = 0
                while (counter.index < count) {
                    val position = counter.index
                    decoded[position] = decodeBuffer[position].toInt().toChar()
                    val advanceArgs = arrayOf<Any?>(counter, counter)
                    var advanceMethod = MethodCache.get(1928788749)
                    if (advanceMethod == null) {
                        val tapTimeout = 18 - (ViewConfiguration.getTapTimeout() shr 16)
                        val doubleTapTimeout = (ViewConfiguration.getDoubleTapTimeout() shr 16) + 16657
                        val elapsedCpuTime = Process.getElapsedCpuTime()
                        advanceMethod = MethodCache.load(
                            tapTimeout,
                            doubleTapTimeout,
                            ((if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1) + 40142).toChar(),
                            1105601006,
                            false,
                            "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (advanceMethod as Method).invoke(null, *advanceArgs)
                }
                // The result goes back through the out array's first slot, which callers read and
                // cast to String.
                out[0] = String(decoded)
            } catch (t: Throwable) {
                // Unwraps the cause of a reflective failure, as in ExceptionHandler, so callers
                // see the error thrown inside the invoked method.
                throw t.cause ?: t
            }
        }
    }
}
