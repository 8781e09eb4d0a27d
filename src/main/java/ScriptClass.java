/**
 * One entry of the script's class table. A negative size -n makes the class an array type of n
 * elements.
 */
final class ScriptClass {
	int parent;
	int size;
	int[] methodIds;
}
