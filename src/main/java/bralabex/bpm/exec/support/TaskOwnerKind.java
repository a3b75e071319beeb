package bralabex.bpm.exec.support;

/**
 * 待办任务负责人取得方式。
 * 
 */
public enum TaskOwnerKind {
	/**
	 * 待办任务负责人由功能码给定。
	 */
	FEATURE,
	/**
	 * 待办任务负责人由用户给定。
	 */
	USER,
	/**
	 * 待办任务负责人由自定义逻辑计算。
	 */
	CUSTOM
}
