/**
 * The type by which the Engine holds the running mini-game. The games share no method signature,
 * so the Engine calls each one through its own class.
 */
public interface GameCallback {
}
