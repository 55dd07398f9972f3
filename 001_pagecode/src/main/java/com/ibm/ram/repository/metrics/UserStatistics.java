package com.ibm.ram.repository.metrics;

import java.util.List;

/**
 * How often each user signed in (took a license seat) over the last week, month, quarter and year.
 */
public class UserStatistics {

	/**
	 * The sign-in counts of one user.
	 */
	public static class UserStatisticInformation {
		private final String name;
		/**
		 * The indexes are 0 for the week, 1 for the month, 2 for the quarter and 3 for the year.
		 * Each count also holds the sign-ins of the shorter ranges, so week <= month <= quarter <=
		 * year always holds.
		 */
		private final int[] counts = new int[4];

		UserStatisticInformation(String name) {
			this.name = name;
		}

		/**
		 * @return the name shown for the user
		 */
		public String getName() {
			return name;
		}

		public int getNumberOfLicensesAcquiredLastWeek() {
			return counts[0];
		}

		public int getNumberOfLicensesAcquiredLastMonth() {
			return counts[1];
		}

		public int getNumberOfLicensesAcquiredLastQuarter() {
			return counts[2];
		}

		public int getNumberOfLicensesAcquiredLastYear() {
			return counts[3];
		}

		/**
		 * @param range the index of a range, 0 (week) to 3 (year), in which a sign-in falls; it
		 *            falls in the longer ones too
		 */
		void count(int range) {
			// For example, count(1) raises the month, quarter and year counts and leaves the week
			// count as it was. A range above 3 changes nothing, and a negative one throws.
			for (int i = range; i < counts.length; i++) {
				counts[i]++;
			}
		}

		int getCount(int range) {
			return counts[range];
		}
	}

	private final List<UserStatisticInformation> userStatistics;

	UserStatistics(List<UserStatisticInformation> userStatistics) {
		this.userStatistics = userStatistics;
	}

	/**
	 * @return the users, sorted as asked
	 */
	public List<UserStatisticInformation> getUserStatistics() {
		return userStatistics;
	}
}
