package unnamed

/** The integrity manager factory, made once and shared. */
object IntegrityFactoryCache {
    @JvmField
    var factory: IntegrityManagerFactory? = null
}
