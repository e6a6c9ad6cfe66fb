/*
 * Spring before-advice that prints the target object's runtime class name and the called method's
 * name to standard output before each advised call.
 */
package com.evlalor.petfriend.aop;

import java.lang.reflect.Method;

import org.springframework.aop.MethodBeforeAdvice;

public class LogBeforeAdvice implements MethodBeforeAdvice {
	public void before(Method method, Object args[], Object target) throws Throwable {
		System.out.println("LogBeforeAdvice["
				+"Class["+target.getClass().getName()+"]"
				+".["+method.getName()+"] call"
				+"]"
				);
	}
}
