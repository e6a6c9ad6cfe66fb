/*
 * Spring validator that rejects a PetFriend whose pet name or owner name is null or empty,
 * recording the error.required code against each failing field with a fixed default message.
 */
package com.evlalor.petfriend.presentation.validation;

import com.evlalor.petfriend.business.PetFriend;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class PetFriendValidator implements Validator {
    public boolean supports(Class clazz) {
        return PetFriend.class.isAssignableFrom(clazz);
    }

    public void validate(Object pCommand, Errors pErrors) {
    	PetFriend pet = (PetFriend) pCommand;

		String petName = pet.getPetName();
		// Whitespace-only names pass, since only null and length are checked.
		if (null == petName || 0 == petName.length()) {
			pErrors.rejectValue("petName", "error.required", "\u5fc5\u9808");
		}
		String ownerName = pet.getOwnerName();
		if (null == ownerName || 0 == ownerName.length()) {
			pErrors.rejectValue("ownerName", "error.required", "\u5fc5\u9808");
		}
    }
}
