package unnamed

/** A condition on one parameter, read by ConditionParser: its name and the value it is compared with. */
data class ParamCondition(val paramName: String, val paramValue: Any)

/** A parameter condition with its group name and alternative group name, read by ConditionParser. */
data class ConditionGroup(val condition: ParamCondition, val groupName: String, val altGroupName: String)
