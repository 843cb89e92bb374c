package unnamed

data class Credential(
    val id: String,
    val name: String,
    val username: String?,
    val password: String?,
    val uris: List<String>,
)
