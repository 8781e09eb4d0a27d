/** One entry of the script's instance table: the class that its objects run. */
final class ScriptInstance {
	int classId;
}
