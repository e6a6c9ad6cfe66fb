package com.evlalor.petfriend.aop;

import java.lang.reflect.Method;

import org.springframework.aop.ClassFilter;
import org.springframework.aop.support.RootClassFilter;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

public class LogPointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {

	static Class petFriendServiceClass = null;

    public ClassFilter getClassFilter(){
    	return new RootClassFilter((null == petFriendServiceClass)
    			? (petFriendServiceClass = classForName("com.evlalor.petfriend.business.PetFriendService")) : petFriendServiceClass
    	);
    }

	public boolean matches(Method method, Class targetClass) {
		return true;
	}

	static Class classForName(String pClassName) {
		Class class_;
		try {
			class_ = Class.forName(pClassName);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
		return class_;
	}
}
