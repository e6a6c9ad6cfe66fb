/*
 * JDBC data access for the PETFRIEND table, built on Spring's JDBC DAO support. Once the data
 * source is set, initDao builds three reusable operation objects, one mapping query and two
 * parameterized updates, and each public method simply runs one of them. Spring
 * DataAccessException subtypes from those operations propagate unchanged to the caller.
 */
package com.evlalor.petfriend.business.dao;

import com.evlalor.petfriend.business.PetFriend;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.object.MappingSqlQuery;
import org.springframework.jdbc.object.SqlUpdate;

public class JdbcPetFriendDAO extends JdbcDaoSupport implements PetFriendDAO {

	private FindPetFriendsQuery findPetFriendsQuery = null;
	private AddPetFriendUpdate addPetFriendUpdate = null;
	private DeletePetFriendUpdate deletePetFriendUpdate = null;

	/**
	 * JdbcDaoSupport calls this after the data source is configured; until it has run, the
	 * operation fields are null and every public method fails.
	 */
	protected void initDao() throws Exception {
		findPetFriendsQuery = new FindPetFriendsQuery(getDataSource());
		addPetFriendUpdate = new AddPetFriendUpdate(getDataSource());
		deletePetFriendUpdate = new DeletePetFriendUpdate(getDataSource());
	}

	public List findPetFreinds() throws DataAccessException {
		return findPetFriendsQuery.execute();
	}

	/**
	 * Returns the insert's affected-row count, normally 1 when the row is written.
	 */
	public int addPetFriend(PetFriend petFriend) throws DataAccessException {
		return addPetFriendUpdate.update(petFriend);
	}

	/**
	 * Deletes every row whose PET equals the given pet name, ignoring the owner, so the returned
	 * count can be 0 or more than 1.
	 */
	public int deletePetFriend(PetFriend petFriend) throws DataAccessException {
		return deletePetFriendUpdate.update(petFriend);
	}

	private static class FindPetFriendsQuery extends MappingSqlQuery {
		private static final String QUERY_SQL = "select PET, OWNER from PETFRIEND";

		private FindPetFriendsQuery(DataSource dataSource) {
			super(dataSource, QUERY_SQL);
		}

		/**
		 * Maps one row to a PetFriend, pet first then owner, reading both columns by name.
		 */
		protected Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			String pet = rs.getString("PET");
			String owner = rs.getString("OWNER");
			return new PetFriend(pet, owner);
		}
	}

	private static class AddPetFriendUpdate extends SqlUpdate {
		private static final String ADD_UPDATE_SQL = "insert into PETFRIEND(PET, OWNER) values(?, ?)";

		private AddPetFriendUpdate(DataSource dataSource) {
			super(dataSource, ADD_UPDATE_SQL);
			// The two VARCHAR parameters bind in order, pet name then owner name; compile() fixes
			// the declaration before any update runs.
			declareParameter(new SqlParameter(Types.VARCHAR));
			declareParameter(new SqlParameter(Types.VARCHAR));
			compile();
		}

		private int update(PetFriend petFriend) {
			return super.update(new Object[]{petFriend.getPetName(), petFriend.getOwnerName()});
		}
	}

	private static class DeletePetFriendUpdate extends SqlUpdate {
		private static final String DELETE_UPDATE_SQL = "delete from PETFRIEND where PET = ?";

		private DeletePetFriendUpdate(DataSource dataSource) {
			super(dataSource, DELETE_UPDATE_SQL);
			declareParameter(new SqlParameter(Types.VARCHAR));
			compile();
		}

		private int update(PetFriend petFriend) {
			// Only the pet name is bound, matching the single declared parameter.
			return super.update(petFriend.getPetName());
		}

	}
}
