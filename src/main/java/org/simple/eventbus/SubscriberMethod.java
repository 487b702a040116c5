/*
 * Wraps a reflected subscriber method together with its event type and thread mode. The
 * constructor makes the method accessible, so reflective calls work even if it is not public.
 * Equality and hashing use only the event type and the method's name. Two instances with the same
 * name and event type are therefore equal even when their parameters or thread modes differ.
 */
package org.simple.eventbus;

import java.lang.reflect.Method;

/**
 * 每个Subscriber类的Method参数，变成一个SubscriberMethod
 */
class SubscriberMethod {
	
	// ---------------------++ 公开成员 ++------------------
	/**
	 * Method对象的引用
	 */
	public Method method;
	/**
	 * 事件发布的类型
	 */
	public EventType eventType;
	
	public ThreadMode threadMode;
	
	// ---------------------++ 构造函数 ++------------------
	
	public SubscriberMethod(Method method, EventType eventType, ThreadMode threadMode) {
		this.method = method;
		this.method.setAccessible(true);
		this.eventType = eventType;
		this.threadMode = threadMode;
	}
	
	// ---------------------++ 续承实现 ++------------------
	/**
	 * 只关联eventType 和 method方法名
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		// Starting from 1, a hash with both fields null is 31*(31*1+0)+0 = 961.
		result++;
		result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
		result = prime * result + ((method == null) ? 0 : method.getName().hashCode());
		return result;
	}
	
	/**
	 * 只关联eventType 和 method方法名
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so an instance of a subclass is never equal to a
		// SubscriberMethod.
		if (getClass() != obj.getClass())
			return false;
		SubscriberMethod other = (SubscriberMethod) obj;
		if (eventType == null) {
			if (other.eventType != null)
				return false;
		} else if (!eventType.equals(other.eventType))
			return false;
		if (method == null) {
			if (other.method != null)
				return false;
		} else if (!method.getName().equals(other.method.getName()))
			return false;
		return true;
	}

}
