/*
 * Prints the single line Hello to standard output, then exits.
 */
package hello;

public class Hello {
	public static void main(String[] args) {
		System.out.println("Hello");
	}
}
