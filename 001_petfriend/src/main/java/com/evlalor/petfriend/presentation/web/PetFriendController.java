/*
 * Multi-action web controller holding a PetFriendService; its one handler renders the view named
 * welcome without using the service.
 */
package com.evlalor.petfriend.presentation.web;

import com.evlalor.petfriend.business.PetFriendService;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContextException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class PetFriendController extends MultiActionController implements InitializingBean {
    
    private PetFriendService petFriendService;

    public void setPetFriendService(PetFriendService petFriendService) {
        this.petFriendService = petFriendService;
    }

    /**
     * Runs after bean properties are set, so a missing service fails context startup rather than a
     * later request.
     */
    public void afterPropertiesSet() throws Exception {
        if (this.petFriendService == null) {
            throw new ApplicationContextException("Must set petFriendService bean property on " + getClass());
        }
    }

    /**
     * Matches MultiActionController's request/response handler signature, so the configured method
     * name resolver can dispatch to it; it returns only a view name, no model.
     */
    public ModelAndView welcomeHandler(HttpServletRequest request, HttpServletResponse response)
		throws ServletException {
        return new ModelAndView("welcome");
    }
}
