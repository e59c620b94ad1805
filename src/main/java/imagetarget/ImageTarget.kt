package imagetarget

typealias ImageTarget = coil.target.ImageViewTarget
