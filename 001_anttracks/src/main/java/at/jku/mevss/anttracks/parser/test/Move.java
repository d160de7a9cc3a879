/*
 * Pairs an object with the address it is moved to.
 */
package at.jku.mevss.anttracks.parser.test;

class Move {

	ObjectID obj;
	long to;

	public Move(ObjectID obj, long to) {
		this.obj = obj;
		this.to = to;
	}
}
