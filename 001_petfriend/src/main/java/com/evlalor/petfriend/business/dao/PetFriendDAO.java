/*
 * Persistence contract for pet friends; add and delete return affected-row counts so callers can
 * detect a delete that matched nothing.
 */
package com.evlalor.petfriend.business.dao;

import com.evlalor.petfriend.business.PetFriend;

import java.util.List;

import org.springframework.dao.DataAccessException;

public interface PetFriendDAO {
	public List findPetFreinds() throws DataAccessException;
	public int addPetFriend(PetFriend pPet) throws DataAccessException;
	public int deletePetFriend(PetFriend pPet) throws DataAccessException;
}
