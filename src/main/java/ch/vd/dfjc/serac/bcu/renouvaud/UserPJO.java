package ch.vd.dfjc.serac.bcu.renouvaud;

/**
 * One line of the input workbook: the id of the user to process.
 */
public class UserPJO {

	private String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
