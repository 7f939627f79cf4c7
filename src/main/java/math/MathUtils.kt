package math

import kotlin.math.ln

/**
 * Utilitaires mathématiques courants
 */
open class MathUtils : MathBase() {
    companion object {
        /**
         * Signum (signe) d'un nombre long
         * @param x nombre long
         * @return -1 si négatif, 0 si zéro, 1 si positif
         */
        fun signum(x: Long): Int = java.lang.Long.signum(x)
        
        /**
         * Logarithme de x dans la base b
         * @param x valeur
         * @param b base du logarithme
         * @return log_b(x)
         */
        fun logBase(x: Double, b: Double): Double {
            // ln(1) = 0 would divide by zero. Non-positive x is not rejected and yields NaN or an
            // infinity.
            if (b <= 0.0 || b == 1.0) return Double.NaN
            return ln(x) / ln(b)
        }
        
        /**
         * Convertit un Double en Int en arrondissant
         * @param value double à convertir
         * @return entier arrondi
         * @throws IllegalArgumentException si value est NaN
         */
        fun roundToInt(value: Double): Int {
            require(!value.isNaN()) { "Cannot round NaN value." }
            return when {
                // Clamp first because Math.round returns Long and toInt would wrap past the Int
                // range; infinities clamp too.
                value > Int.MAX_VALUE -> Int.MAX_VALUE
                value < Int.MIN_VALUE -> Int.MIN_VALUE
                else -> Math.round(value).toInt()
            }
        }
    }
}
