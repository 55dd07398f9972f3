package com.ibm.ram.repository.search.spell;

import com.ibm.ram.repository.assets.AssetManager;

import java.util.Locale;
import java.util.Set;

/**
 * Suggests a spelling of a query from the words of the stored assets: a word of the query that no
 * asset has is replaced by the asset word closest to it, if one differs from it by at most
 * {@link #MAX_DISTANCE} letters.
 */
public class SpellCheckerEngine {

	/**
	 * The most letters (added, removed or replaced) a suggested word differs from the typed one by.
	 */
	private static final int MAX_DISTANCE = 2;

	private static final SpellCheckerEngine instance = new SpellCheckerEngine();

	private SpellCheckerEngine() {
	}

	public static SpellCheckerEngine getInstance() {
		return instance;
	}

	/**
	 * @param query the words typed, separated by spaces
	 * @return the query with its misspelt words replaced, in lower case; null if no word was
	 *         replaced
	 */
	public String getSuggestion(String query) {
		Set<String> words = AssetManager.getInstance().getIndexedWords();
		StringBuilder suggestion = new StringBuilder();
		boolean replaced = false;
		// Blank input splits into one empty word. That word is kept unchanged, so the result is
		// null.
		for (String word : query.trim().split("\\s+")) { //$NON-NLS-1$
			// Locale.ENGLISH keeps the lowering the same whatever the server's default locale is;
			// in Turkish, for example, 'I' would not lower to 'i'.
			String lower = word.toLowerCase(Locale.ENGLISH);
			String best = lower;
			// Words of at most MAX_DISTANCE letters are never replaced, since any short word would
			// be within reach of them.
			if (lower.length() > MAX_DISTANCE && !words.contains(lower)) {
				// Starting one above the limit takes only candidates within MAX_DISTANCE. On a
				// tie, the first one met in the set's iteration order wins.
				int bestDistance = MAX_DISTANCE + 1;
				for (String candidate : words) {
					int distance = distance(lower, candidate);
					if (distance < bestDistance) {
						bestDistance = distance;
						best = candidate;
					}
				}
			}
			// Compared in lower case, so a change of case alone does not count as a replacement.
			replaced |= !best.equals(lower);
			if (suggestion.length() > 0) {
				suggestion.append(' ');
			}
			suggestion.append(best);
		}
		return replaced ? suggestion.toString() : null;
	}

	/**
	 * @return the least number of letters to add, remove or replace to make one word the other
	 */
	private static int distance(String a, String b) {
		// Two rows of the edit-distance table are enough. For example, distance("kitten",
		// "sitting") is 3.
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int replace = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
				current[j] = Math.min(replace, Math.min(previous[j], current[j - 1]) + 1);
			}
			// The rows are swapped rather than copied. After the last swap the finished row is in
			// previous, and when a is empty that row is the first one, giving b.length().
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}
}
