package unnamed

import android.view.autofill.AutofillId

/** What a walk of the requesting screen found: the fields to fill and the page's web domain. */
class FillTargets {
    var webDomain: String? = null
    var usernameId: AutofillId? = null
    var passwordId: AutofillId? = null
    var fallbackId: AutofillId? = null
}
