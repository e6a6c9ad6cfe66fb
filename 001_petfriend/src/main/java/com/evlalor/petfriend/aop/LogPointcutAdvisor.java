/*
 * Advisor whose pointcut selects every method of target classes assignable to PetFriendService, so
 * the advice configured on it runs for all service calls.
 */
package com.evlalor.petfriend.aop;

import com.evlalor.petfriend.business.PetFriendService;

import java.lang.reflect.Method;

import org.springframework.aop.ClassFilter;
import org.springframework.aop.support.RootClassFilter;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

public class LogPointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {

    public ClassFilter getClassFilter(){
    	return new RootClassFilter(PetFriendService.class);
    }

	/**
	 * Accepting every method leaves the class filter as the only restriction.
	 */
	public boolean matches(Method method, Class targetClass) {
		return true;
	}
}
