package math

/**
 * Base of [MathUtils]; it holds no members, the utilities live in MathUtils' companion.
 */
abstract class MathBase
