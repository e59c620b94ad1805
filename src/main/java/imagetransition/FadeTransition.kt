package imagetransition

typealias FadeTransition = coil.transition.CrossfadeTransition.Factory
