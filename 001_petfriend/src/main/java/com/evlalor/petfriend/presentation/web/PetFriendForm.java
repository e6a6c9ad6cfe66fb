/*
 * Form controller for adding and deleting pet friends on one page. Spring binds the submitted
 * fields into a PetFriend command, and onSubmit chooses delete or add by whether a delete
 * parameter is present, then calls the service. Success redirects to the success view; a duplicate
 * add or a delete that finds nothing becomes a global error and the form is shown again, with
 * referenceData supplying the current list of pet friends.
 */
package com.evlalor.petfriend.presentation.web;

import com.evlalor.petfriend.business.DataNotFoundException;
import com.evlalor.petfriend.business.DuplicateKeyException;
import com.evlalor.petfriend.business.PetFriend;
import com.evlalor.petfriend.business.PetFriendService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContextException;
import org.springframework.validation.BindException;
import org.springframework.web.bind.RequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;
import org.springframework.web.servlet.view.RedirectView;

public class PetFriendForm extends SimpleFormController implements InitializingBean {

	private PetFriendService petFriendService;

    /**
     * Runs each time the form is shown, so the list under petfriends reflects the latest data,
     * including after a failed submit.
     */
    protected Map referenceData(HttpServletRequest request) throws Exception {
		Map returnMap = new HashMap();
		returnMap.put("petfriends", petFriendService.findPetFreinds());
		return returnMap;
    }
    
    public void setPetFriendService(PetFriendService petFriendService) {
        this.petFriendService = petFriendService;
    }

    /**
     * Fails context startup if the service was not injected, since referenceData and both submit
     * paths dereference it.
     */
    public void afterPropertiesSet() throws Exception {
        if (this.petFriendService == null) {
            throw new ApplicationContextException("Must set petFriendService bean property on " + getClass());
        }
    }

    /**
     * Called by the base controller for a submit it deems invalid; a fresh backing object carries
     * a global error so the form redisplays with a message instead of processing data.
     */
    protected ModelAndView handleInvalidSubmit(HttpServletRequest request, HttpServletResponse response)
    	throws Exception {
        BindException bindException = new BindException(this.formBackingObject(request), getCommandName());
        bindException.reject("error.invalid.submit", "Invalid submit");
        return this.showForm(request, bindException, getFormView());
    }

    protected ModelAndView onSubmit(
    		HttpServletRequest request, HttpServletResponse response, Object commandObject, BindException bindException)
    	throws Exception {
		return isSubmitForDelete(request)
			? deletePetFriend(request, response, (PetFriend) commandObject, bindException)
			: addPetFriend(request, response, (PetFriend) commandObject, bindException);
	}

	private boolean isSubmitForDelete(HttpServletRequest request) {
		// Any value of the delete parameter, even an empty one, selects delete; when it is absent
		// the submission is an add.
		return (null !=RequestUtils.getStringParameter(request, "delete", null));
	}

	private ModelAndView deletePetFriend(
			HttpServletRequest request, HttpServletResponse response, PetFriend pPetFriend, BindException pBindException)
		throws Exception {
		try {
			petFriendService.deletePetFriend(pPetFriend);
			// Redirecting after success keeps a browser refresh from repeating the delete.
			return new ModelAndView(new RedirectView(getSuccessView()));
		} catch (DataNotFoundException pEx) {
			// The service's message becomes the default text for this global error code.
			pBindException.reject("error.data.not.found.delete.petfriend", pEx.getMessage());
			return showForm(request, pBindException, getFormView());
		}
	}

	private ModelAndView addPetFriend(
			HttpServletRequest request, HttpServletResponse response, PetFriend pPetFriend, BindException pBindException)
		throws Exception {
		try {
			petFriendService.addPetFriend(pPetFriend);
			// Same redirect-after-success as delete, so a refresh does not resubmit the insert.
			return new ModelAndView(new RedirectView(getSuccessView()));
		} catch (DuplicateKeyException pEx) {
			// Binding errors stay on the command, so the redisplayed form keeps the entered
			// values.
			pBindException.reject("error.duplicate.key.add.petfriend", pEx.getMessage());
			return this.showForm(request, pBindException, getFormView());
		}
	}
}
