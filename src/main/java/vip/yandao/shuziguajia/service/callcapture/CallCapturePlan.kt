package vip.yandao.shuziguajia.service.callcapture

/**
 * recommended is the first non-NOT_APPLICABLE chain entry, or a placeholder; deviceLimitedReason
 * is null rather than empty.
 */
data class CallCapturePlan(
    val callType: CallType,
    val strategyChain: List<StrategyEntry>,
    /** First strategy in the chain that is not NOT_APPLICABLE, else a NOT_APPLICABLE STANDARD_MEDIA placeholder. */
    val recommended: StrategyEntry,
    val capabilities: CallCapabilityView,
    val confidence: Confidence,
    val requiresUserAction: List<String>,
    /** Only set when there are confirmed device limitations (e.g. mic silenced during calls). */
    val deviceLimitedReason: String?
)
