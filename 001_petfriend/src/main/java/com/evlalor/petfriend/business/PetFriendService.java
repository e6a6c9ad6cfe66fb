/*
 * Business contract for listing, adding and deleting pet friends, with checked exceptions for
 * duplicate adds and missing deletes.
 */
package com.evlalor.petfriend.business;

import java.util.List;

public interface PetFriendService {

	public List findPetFreinds();

	public void addPetFriend(PetFriend pPetFriend) throws DuplicateKeyException;

	public void deletePetFriend(PetFriend pPetFriend) throws DataNotFoundException;
}
