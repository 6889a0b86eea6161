/*
 * Drives a pre-scan initialization state machine whose current step is stored in the model's
 * preScanFlowState. initializeFlow reads that state and runs the matching step: server init, flow
 * configuration, questionnaire fetch or PCP questionnaire fetch. Each step writes its successor
 * state through model.dispatchAndSave and returns whether the loop should go round again. Network
 * and questionnaire calls run on the dispatcher from DispatcherProvider and come back as Result
 * values: Success subtypes carry payloads and Failure carries a recoverable flag. The order store
 * is read to build the init request, rewritten from the init response and persisted before the
 * model is updated.
 */
package unnamed

import io.healthy.dip.questionnaire.QuestionnaireService
import io.healthy.urine.core.FlowConfigurationResponse
import io.healthy.urine.core.InitResponse
import io.healthy.urine.core.NetworkService
import io.healthy.urine.model.Model
import io.healthy.urine.model.PreScanFlowState
import io.healthy.urine.model.reducers.Actions
import kotlinx.coroutines.withContext
import unnamed.FlowInitializationManager.Result

/**
 * Every step works on the shared model and order store, so each one sees the state the previous
 * step left; the class holds no mutable fields of its own.
 */
class FlowInitializationManagerImpl(
    private val model: Model,
    private val networkService: Server,
    private val dispatcher: DispatcherProvider,
    private val orderState: OrderStore,
    private val dataStore: SessionInfo,
    private val questionnaireService: QuestionnaireService,
    private val configFlow: AppInfoProvider,
    analytics: Analytics,
) : FlowInitializationManager {
    /**
     * Loops until a step returns false or the else branch marks the flow DONE. A recoverable
     * failure leaves the state unchanged and returns true, so the same step runs again on the next
     * pass, and no counter limits those repeats.
     */
    override suspend fun initializeFlow() {
        var doLoop: Boolean
        do {
            doLoop = false
            AppLog.verbose("Running through flow initialization loop")
            // Reread on every pass because each step dispatches its successor state before
            // returning.
            val initializationFlowState = model.state.preScanFlowState.initializationFlowState
            when {
                // A FAILED state is only reported here, not retried; doLoop stays false, so the
                // loop ends with the state still FAILED.
                initializationFlowState == PreScanFlowState.InitializationFlowState.FAILED -> {
                    Logger.report(UnexpectedPathException())
                }
                initializationFlowState == PreScanFlowState.InitializationFlowState.INITIAL -> {
                    doLoop = performInit()
                }
                initializationFlowState == PreScanFlowState.InitializationFlowState.CAN_START_PERFORMED -> {
                    doLoop = performFlowConfiguration()
                }
                // Only fetch questionnaires on eligibility flow
                initializationFlowState == PreScanFlowState.InitializationFlowState.NEXT_FLOW_PERFORMED &&
                    orderState.currentOrder?.status == CurrentOrder.ExamStatus.ELIGIBILITY -> {
                    doLoop = performQuestionnairesFetching()
                }
                // Taken only when the PCP flow is on; with it off, FLOW_CONFIGURATION_PERFORMED
                // falls to the else branch and finishes as DONE.
                initializationFlowState == PreScanFlowState.InitializationFlowState.FLOW_CONFIGURATION_PERFORMED &&
                    model.state.scanFlowState.withPcpFlow -> {
                    doLoop = performPcpQuestionnaireFetching()
                }
                else -> {
                    // Every other combination ends the flow here with doLoop still false. That
                    // includes PCP_FETCHING_PERFORMED, QUESTIONNAIRES_FETCHING_PERFORMED, DONE
                    // itself, and NEXT_FLOW_PERFORMED for an order whose status is not
                    // ELIGIBILITY.
                    model.dispatchAndSave(
                        Actions.UpdateInitializationFlowState(
                            PreScanFlowState.InitializationFlowState.DONE,
                        )
                    )
                }
            }
        } while (doLoop)

        AppLog.verbose("Finished flow initialization loop")
    }

    private suspend fun performFlowConfiguration(): Boolean {
        AppLog.verbose("Performing Flow Configuration")
        // The request runs on the provided dispatcher; the model updates below happen on the
        // caller's context after withContext returns.
        val result: Result = withContext(dispatcher.provide()) { getFlowConfiguration() }

        var doNextLoop = true
        when (result) {
            is FlowConfigurationSuccess -> {
                AppLog.verbose("Flow Configuration succeeded")
                // Stores the response and advances to FLOW_CONFIGURATION_PERFORMED in a single
                // dispatchAndSave call; the next pass then checks the PCP flag.
                model.dispatchAndSave(
                    Actions.UpdateFlowConfiguration(result.response),
                    Actions.UpdateInitializationFlowState(
                        PreScanFlowState.InitializationFlowState.FLOW_CONFIGURATION_PERFORMED,
                    )
                )
            }
            is Result.Failure -> {
                AppLog.verbose("Flow Configuration failed, recoverable: ${result.recoverable}")
                // A recoverable failure keeps doNextLoop true and leaves the state alone, so this
                // step is retried on the next pass; only a non-recoverable failure moves the flow
                // to FAILED.
                if (!result.recoverable) {
                    doNextLoop = false
                    model.dispatchAndSave(
                        Actions.UpdateInitializationFlowState(
                            PreScanFlowState.InitializationFlowState.FAILED,
                        )
                    )
                }
            }
            else -> {
                // A Result that is neither this step's Success type nor Failure stops the loop
                // without changing state, so the flow stays at CAN_START_PERFORMED.
                doNextLoop = false
                AppLog.error("Flow Configuration unexpected result: ${result::class.java.simpleName}")
            }
        }
        return doNextLoop
    }

    private suspend fun performInit(): Boolean {
        AppLog.verbose("Performing Init")
        val result: Result = withContext(dispatcher.provide()) { init() }

        var doNextLoop = true
        when (result) {
            is InitSuccess -> {
                AppLog.verbose("Init succeeded")
                // The server's order id decides whether the local order is cleared, replaced or
                // adopted.
                val orderId = result.initResponse.orderId

                // With no order id from the server, the local order and its chat dependencies are
                // dropped, so currentOrder is null afterwards and the check below ends the flow as
                // DONE.
                if (orderId.isNullOrEmpty()) {
                    // clear order info
                    orderState.chatDependencies = emptyMap()
                    orderState.currentOrder = null
                } else {
                    val previous = orderState.currentOrder
                    // an order without an id is taken over by the server's order id
                    val changed = previous == null ||
                        (previous.orderId != null && previous.orderId != orderId)
                    if (changed) {
                        // establish new order, reset all of order info
                        if (orderId.isNullOrEmpty()) {
                            error("Both orderId and partnerOrderId null")
                        }
                        if (previous?.orderId != null && previous.orderId == orderId) {
                            AppLog.info("Given order id: $orderId is already the current order")
                        } else if (previous?.partnerOrderId != null && previous.partnerOrderId == null) {
                            AppLog.info("Given partner id: null is already the current partner order id")
                        } else {
                            // New-order path: chat dependencies are cleared, and a fresh
                            // CurrentOrder is built with the server id, a null partner id and
                            // timestamp 0. It is reported to analytics, tracked as NEW_ORDER and
                            // made current.
                            orderState.chatDependencies = emptyMap()
                            val newOrder = CurrentOrder(orderId, null, 0L)
                            orderState.analytics.setOrderIds(
                                newOrder.orderId,
                                newOrder.partnerOrderId,
                                newOrder.timestamp
                            )
                            orderState.analytics.track(
                                AnalyticsEvent.NEW_ORDER
                            )
                            orderState.currentOrder = newOrder
                        }
                    } else {
                        // same order: keep its id and refresh the analytics ids
                        val current = orderState.currentOrder
                        // Here the previous order either had a null id, which is now filled from
                        // the server, or already had this id. Its partnerOrderId and timestamp are
                        // kept and sent to analytics, with 0 as the timestamp fallback.
                        current?.orderId = orderId
                        orderState.analytics.setOrderIds(
                            current?.orderId,
                            current?.partnerOrderId,
                            current?.timestamp ?: 0L
                        )
                    }
                }

                // Order changes are persisted before the init response reaches the model.
                orderState.persist()
                AppLog.info("Server init handled")
                model.dispatchAndSave(Actions.UpdateInitConfiguration(result.initResponse))
                // Moves on to flow configuration only when an order id exists and no blockFlow is
                // set; otherwise the flow ends as DONE and the loop stops.
                if (orderState.currentOrder?.orderId != null &&
                    model.state.preScanFlowState.blockFlow.isNullOrEmpty()
                ) {
                    model.dispatchAndSave(
                        Actions.UpdateInitializationFlowState(
                            PreScanFlowState.InitializationFlowState.CAN_START_PERFORMED,
                        )
                    )
                } else {
                    model.dispatchAndSave(
                        Actions.UpdateInitializationFlowState(
                            PreScanFlowState.InitializationFlowState.DONE,
                        )
                    )
                    doNextLoop = false
                }
            }
            is Result.Failure -> {
                AppLog.verbose("Init failed, recoverable: ${result.recoverable}")
                if (!result.recoverable) {
                    doNextLoop = false
                    model.dispatchAndSave(
                        Actions.UpdateInitializationFlowState(
                            PreScanFlowState.InitializationFlowState.FAILED,
                        )
                    )
                }
            }
            else -> {
                doNextLoop = false
                AppLog.error("Init unexpected result: ${result::class.java.simpleName}")
            }
        }
        return doNextLoop
    }

    private suspend fun performPcpQuestionnaireFetching(): Boolean {
        AppLog.verbose("Performing Get Pcp Questionnaire")
        // Same pattern as the other steps: the fetch runs on the provided dispatcher, and state
        // changes follow on the caller's context.
        val result: Result = withContext(dispatcher.provide()) { fetchPcpQuestionnaire() }

        var doNextLoop = true
        when (result) {
            is PcpFetchSuccess -> {
                AppLog.verbose("Get Pcp Questionnaire succeeded")
                // Advances to PCP_FETCHING_PERFORMED, which the else branch in initializeFlow
                // turns into DONE on the next pass.
                model.dispatchAndSave(
                    Actions.UpdateInitializationFlowState(
                        PreScanFlowState.InitializationFlowState.PCP_FETCHING_PERFORMED,
                    )
                )
            }
            is Result.Failure -> {
                AppLog.verbose("Get Pcp Questionnaire failed, recoverable: ${result.recoverable}")
                // As in the other steps, only a non-recoverable failure writes FAILED; a
                // recoverable one repeats the PCP fetch.
                if (!result.recoverable) {
                    doNextLoop = false
                    model.dispatchAndSave(
                        Actions.UpdateInitializationFlowState(
                            PreScanFlowState.InitializationFlowState.FAILED,
                        )
                    )
                }
            }
            else -> {
                doNextLoop = false
                AppLog.error("Get Pcp Questionnaire unexpected result: ${result::class.java.simpleName}")
            }
        }
        return doNextLoop
    }

    private suspend fun performQuestionnairesFetching(): Boolean {
        AppLog.verbose("Performing Get Questionnaires")
        val result: Result = withContext(dispatcher.provide()) { fetchQuestionnaires() }

        var doNextLoop = true
        when (result) {
            is QuestionnairesFetchSuccess -> {
                AppLog.verbose("Get Questionnaires succeeded")
                // Advances to QUESTIONNAIRES_FETCHING_PERFORMED, which initializeFlow then
                // finishes as DONE through its else branch.
                model.dispatchAndSave(
                    Actions.UpdateInitializationFlowState(
                        PreScanFlowState.InitializationFlowState.QUESTIONNAIRES_FETCHING_PERFORMED,
                    )
                )
            }
            is Result.Failure -> {
                AppLog.verbose("Get Questionnaires failed, recoverable: ${result.recoverable}")
                // A recoverable failure leaves NEXT_FLOW_PERFORMED in place, so the questionnaire
                // fetch repeats while the order is still in ELIGIBILITY.
                if (!result.recoverable) {
                    doNextLoop = false
                    model.dispatchAndSave(
                        Actions.UpdateInitializationFlowState(
                            PreScanFlowState.InitializationFlowState.FAILED,
                        )
                    )
                }
            }
            else -> {
                doNextLoop = false
                AppLog.error("Get Questionnaires unexpected result: ${result::class.java.simpleName}")
            }
        }
        return doNextLoop
    }

    /**
     * Step-specific Success subtypes let each perform method recognise its own result; any other
     * step's Success lands in that method's else branch.
     */
    data class FlowConfigurationSuccess(val response: io.healthy.urine.core.FlowConfigurationResponse) : Result.Success()
    data class InitSuccess(val initResponse: InitResponse) : Result.Success()
    object QuestionnairesFetchSuccess : Result.Success()
    object PcpFetchSuccess : Result.Success()

    /**
     * The network call is wrapped in networkService.withRetry. A success response gets
     * handleSuccess with a tag naming the call, and any other response is converted by
     * Utils.toNetworkResult under the same tag.
     */
    internal suspend fun getFlowConfiguration(): Result {
        val serviceResponse =
            networkService.withRetry { networkService.getFlowConfiguration() }
        return when (serviceResponse) {
            is NetworkService.ServiceResponse.SuccessResponse -> {
                serviceResponse.handleSuccess("flowConfiguration")
                FlowConfigurationSuccess(serviceResponse.data)
            }
            else -> Utils.toNetworkResult(serviceResponse, "flowConfiguration")
        }
    }

    /**
     * Sends the current order's id, status, partner id and timestamp, each null when there is no
     * order, along with the language params and the client partner from the model.
     */
    internal suspend fun init(): Result {
        val order = orderState.currentOrder // can be null
        val serviceResponse = networkService.withRetry {
            networkService.initialize(
                InitializeRequest(
                    configFlow.languageParams.value,
                    model.state.clientState.partner,
                    order?.orderId,
                    order?.status?.toApiString(),
                    order?.partnerOrderId,
                    order?.timestamp
                )
            )
        }

        return when (serviceResponse) {
            is NetworkService.ServiceResponse.SuccessResponse -> {
                serviceResponse.handleSuccess("init")
                InitSuccess(serviceResponse.data)
            }
            else -> Utils.toNetworkResult(serviceResponse, "init")
        }
    }

    private suspend fun fetchQuestionnaires(): Result {
        // Without a current order id this returns a non-recoverable failure, which the caller
        // turns into FAILED instead of retrying.
        val orderId = orderState.currentOrder?.orderId ?: return Result.Failure(false)

        val result = questionnaireService.fetchQuestionnaires(orderId)
        return when (result) {
            is QuestionnaireResult.Success -> {
                QuestionnairesFetchSuccess
            }
            is QuestionnaireResult.Error -> {
                // ErrorClassifier decides whether the loop retries this fetch (recoverable) or the
                // flow ends in FAILED.
                Result.Failure(ErrorClassifier.isRecoverable(result.error))
            }
        }
    }

    private suspend fun fetchPcpQuestionnaire(): Result {
        // As in fetchQuestionnaires, a missing order id is a non-recoverable failure, so the PCP
        // step never repeats without an order.
        val orderId = orderState.currentOrder?.orderId ?: return Result.Failure(false)

        val result = questionnaireService.fetchPcpQuestionnaire(orderId)
        return when (result) {
            is QuestionnaireResult.Success -> {
                PcpFetchSuccess
            }
            is QuestionnaireResult.Error -> {
                Result.Failure(ErrorClassifier.isRecoverable(result.error))
            }
        }
    }
}
