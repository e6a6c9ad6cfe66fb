/*
 * A mutable bean holding a pet's name and its owner's name, either built empty and filled by the
 * setters or filled at once by the two-argument constructor.
 */
package com.evlalor.petfriend.business;

public class PetFriend {

	private String petName;
	private String ownerName;

	public PetFriend() {
	}

	public PetFriend(String petName, String ownerName) {
		this.petName = petName;
		this.ownerName = ownerName;
	}

	public String getPetName() {
		return petName;
	}

	public void setPetName(String petName) {
		this.petName = petName;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
}
