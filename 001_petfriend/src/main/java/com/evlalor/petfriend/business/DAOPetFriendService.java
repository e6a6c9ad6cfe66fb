/*
 * Service implementation that delegates each call to an injected PetFriendDAO and turns data-layer
 * outcomes into checked business exceptions. An integrity violation on insert becomes
 * DuplicateKeyException with the original as cause, and a delete that affects zero rows becomes
 * DataNotFoundException.
 */
package com.evlalor.petfriend.business;

import com.evlalor.petfriend.business.dao.PetFriendDAO;

import java.util.List;

import org.springframework.dao.DataIntegrityViolationException;

public class DAOPetFriendService implements PetFriendService {

	/**
	 * Stays null until setPetFriendDAO is called; every method dereferences it.
	 */
	private PetFriendDAO petFriendDAO = null;

	public void setPetFriendDAO(PetFriendDAO petFriendDAO) {
		this.petFriendDAO = petFriendDAO;
	}

	public List findPetFreinds() {
		return petFriendDAO.findPetFreinds();
	}

	public void addPetFriend(PetFriend petFriend) throws DuplicateKeyException {
		try {
			petFriendDAO.addPetFriend(petFriend);
		} catch(DataIntegrityViolationException pEx) {
			throw new DuplicateKeyException("\u65e2\u306b\u767b\u9332\u6e08\u307f\u3067\u3059\u3002", pEx);
		}
	}

	public void deletePetFriend(PetFriend petFriend) throws DataNotFoundException {
		int rows_affected = petFriendDAO.deletePetFriend(petFriend);
		// A count of zero means the DAO removed nothing for this pet friend.
		if (0 == rows_affected) {
			throw new DataNotFoundException("\u524a\u9664\u3059\u3079\u304d\u30c7\u30fc\u30bf\u304c\u767b\u9332\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
	}
}
