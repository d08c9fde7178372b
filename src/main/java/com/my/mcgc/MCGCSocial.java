/*
 * Maps the social networks a player can be linked to between enum constants and their lowercase
 * string names, in both directions. fromString and getSocialName are inverses for every constant,
 * so a name round-trips unchanged.
 */
package com.my.mcgc;

public enum MCGCSocial {
	
	UNKNOWN,
	
	FACEBOOK,
	
	TWITTER,
	
	ODNOKLASSNIKI,
	
	MAILRU,
	
	VKONTAKTE,
	
	GOOGLE_PLUS,

	GOOGLE_GAMES,

	MY_COM,

	ICQ;

	/**
	 * Any string not matched here, including null (the literal's equals returns false for it),
	 * yields UNKNOWN. The match is case-sensitive, so an uppercase name also gives UNKNOWN.
	 */
	static MCGCSocial fromString(String socialName) {
		if ("facebook".equals(socialName)) {
			return FACEBOOK;
		} else if ("twitter".equals(socialName)) {
			return TWITTER;
		} else if ("odnoklassniki".equals(socialName)) {
			return ODNOKLASSNIKI;
		} else if ("mailru".equals(socialName)) {
			return MAILRU;
		} else if ("vkontakte".equals(socialName)) {
			return VKONTAKTE;
		} else if ("google_plus".equals(socialName)) {
			return GOOGLE_PLUS;
		} else if ("google_games".equals(socialName)) {
			return GOOGLE_GAMES;
		} else if ("mycom".equals(socialName)) {
			return MY_COM;
		} else if ("icq".equals(socialName)) {
			return ICQ;
		} else {
			return UNKNOWN;
		}
	}

	String getSocialName() {
		String socialName;

		switch (this) {
			case FACEBOOK:
				socialName = "facebook";
				break;

			case TWITTER:
				socialName = "twitter";
				break;

			case ODNOKLASSNIKI:
				socialName = "odnoklassniki";
				break;

			case MAILRU:
				socialName = "mailru";
				break;

			case VKONTAKTE:
				socialName = "vkontakte";
				break;

			case GOOGLE_PLUS:
				socialName = "google_plus";
				break;

			case GOOGLE_GAMES:
				socialName = "google_games";
				break;

			// This string drops the underscore, so it differs from the constant name and name()
			// cannot replace this switch.
			case MY_COM:
				socialName = "mycom";
				break;

			case ICQ:
				socialName = "icq";
				break;

			default:
				socialName = "unknown";
				break;
		}

		return socialName;
	}
	
}
