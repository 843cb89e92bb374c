package unnamed;

import java.lang.ref.WeakReference;

/**
 * Forwards authentication callbacks to a PromptViewModel held weakly.
 */
public final class AuthCallbackAdapter extends AuthenticationCallback {
    /**
     * The weak reference keeps the callback from holding the view model alive. Every callback does
     * nothing once it is collected.
     */
    public final WeakReference<PromptViewModel> viewModelRef;

    public AuthCallbackAdapter(PromptViewModel viewModel) {
        this.viewModelRef = new WeakReference<>(viewModel);
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        // Errors are dropped while a credential is being confirmed, or when no result is awaited.
        if (viewModelRef.get() != null && !viewModelRef.get().confirmingCredential && viewModelRef.get().awaitingResult) {
            PromptViewModel viewModel = viewModelRef.get();
            AuthError error = new AuthError(errorCode, errString);
            // Created lazily on the first error.
            if (viewModel.errorData == null) {
                viewModel.errorData = new ObservableValue();
            }
            PromptViewModel.postValue(viewModel.errorData, error);
        }
    }

    @Override
    public final void onAuthenticationSucceeded(AuthResult result) {
        if (viewModelRef.get() != null && viewModelRef.get().awaitingResult) {
            // Only an unknown type (-1) is rewritten. For example, authenticators 0x8000 has no
            // bit in 0x7fff, so the result stays -1.
            if (result.type == -1) {
                int authenticators;
                // Infer a biometric result when biometrics but no device credential are allowed.
                result = new AuthResult(result.crypto, ((authenticators = viewModelRef.get().getAllowedAuthenticators()) & 0x7fff) != 0 && !CompatUtils.isDeviceCredentialAllowed(authenticators) ? 2 : -1);
            }
            PromptViewModel viewModel = viewModelRef.get();
            // Created lazily on the first result.
            if (viewModel.resultData == null) {
                viewModel.resultData = new ObservableValue();
            }
            PromptViewModel.postValue(viewModel.resultData, result);
        }
    }
}
