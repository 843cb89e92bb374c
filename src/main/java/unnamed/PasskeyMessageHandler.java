package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one channel message. The id fixed at construction selects the operation, and results go
 * back through per-operation result wrappers built around reply.
 */
public final class PasskeyMessageHandler implements BasicMessageChannel.MessageHandler {
    public final int id;
    public final PasskeyApi api;

    public PasskeyMessageHandler(PasskeyApi api, int id) {
        this.id = id;
        this.api = api;
    }

    @Override // io.flutter.plugin.common.BasicMessageChannel.MessageHandler
    public final void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Each case reads positional arguments from obj. Index order and types must match what the
        // sender encodes; a mismatch throws ClassCastException.
        switch (this.id) {
            case 0:
                ArrayList arrayList = new ArrayList();
                CheckAvailabilityResult availabilityResult = new CheckAvailabilityResult(arrayList, reply);
                Context context = ((CredentialHelper) this.api).host.activity;
                // reply is not used on this path when no activity is attached.
                if (context != null) {
                    Context applicationContext = context.getApplicationContext();
                    CredentialHelper apiKey = PlayServicesClient.API_KEY;
                    MapperFunction mapper = new MapperFunction(12);
                    Looper mainLooper = Looper.getMainLooper();
                    ClientSettings settings = new ClientSettings(mapper, mainLooper);
                    ClientOptions options = ClientOptionsDefaults.NONE;
                    ApiClient client = new PlayServicesClient(applicationContext, apiKey, options, settings);
                    TaskCallBuilder builder = TaskCallBuilder.builder();
                    builder.call = new ApiCallFunction();
                    builder.features = new ApiFeature[]{FeatureList.CREDENTIAL_FEATURE};
                    builder.methodKey = 5411;
                    PendingTask task = client.execute(0, builder.build());
                    // Success and failure both report through the same availabilityResult.
                    task.addSuccessListener(new AvailabilityListener(availabilityResult));
                    task.addFailureListener(new AvailabilityListener(availabilityResult));
                    return;
                }
                Checks.failState("Activity not found");
                return;
            case 1:
                ArrayList arrayList2 = new ArrayList();
                ArrayList arrayList3 = (ArrayList) obj;
                String str = (String) arrayList3.get(0);
                RelyingPartyOptions relyingParty = (RelyingPartyOptions) arrayList3.get(1);
                UserOptions user = (UserOptions) arrayList3.get(2);
                SelectionOptions selection = (SelectionOptions) arrayList3.get(3);
                List list = (List) arrayList3.get(4);
                Long l = (Long) arrayList3.get(5);
                String str2 = (String) arrayList3.get(6);
                List list2 = (List) arrayList3.get(7);
                String str3 = (String) arrayList3.get(8);
                RegisterResult registerResult = new RegisterResult(arrayList2, reply);
                CredentialHelper helper2 = (CredentialHelper) this.api;
                // Below API 28, reply with "android-passkey-unsupported" before any JSON is built.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    registerResult.error(new PasskeyError("android-passkey-unsupported", "Passkeys are only supported on Android API 28 and above.", null));
                    return;
                }
                try {
                    JSONObject creationOptions = CredentialHelper.buildCreationOptions(str, relyingParty, user, selection, list, l, str2, list2);
                    // Argument 8 (str3) is applied to the options before they are serialized.
                    CredentialHelper.applyOptions(creationOptions, str3);
                    String creationJson = creationOptions.toString();
                    Context context2 = helper2.host.activity;
                    if (context2 != null) {
                        CreateKeyRequest createRequest = new CreateKeyRequest(creationJson);
                        CancellationSignal cancellationSignal = new CancellationSignal();
                        // The signal is stored on the helper so a later id 3 message can cancel
                        // this request. Each new request overwrites it, so only the latest one is
                        // cancellable.
                        helper2.cancellationSignal = cancellationSignal;
                        DirectExecutor executor = new DirectExecutor();
                        CredentialCallback callback = new CallbackAdapter(16, registerResult);
                        // With no provider, or on a watch, the error goes to the callback and the
                        // provider is never invoked.
                        ProviderHandle provider = ProviderFactory.findForCreate(new ProviderFactory(context2, 0), createRequest);
                        if (provider == null) {
                            callback.onError(new NoCreateProviderException("createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
                            return;
                        } else if (context2.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                            callback.onError(new CreateUnsupportedException("createCredential is not supported on this device"));
                            return;
                        } else {
                            provider.onCreateCredential(context2, createRequest, cancellationSignal, executor, callback);
                            return;
                        }
                    }
                    // Not a JSONException, so it escapes the catch and onMessage without any
                    // reply.
                    throw new IllegalStateException("Activity not found");
                } catch (JSONException e) {
                    Log.e("MessageHandler", "Error creating JSON", e);
                    registerResult.error(e);
                    return;
                }
            case 2:
                ArrayList arrayList4 = new ArrayList();
                ArrayList arrayList5 = (ArrayList) obj;
                String str4 = (String) arrayList5.get(0);
                String str5 = (String) arrayList5.get(1);
                Long l2 = (Long) arrayList5.get(2);
                String str6 = (String) arrayList5.get(3);
                List list3 = (List) arrayList5.get(4);
                Boolean bool = (Boolean) arrayList5.get(5);
                String str7 = (String) arrayList5.get(6);
                AuthenticateResult authenticateResult = new AuthenticateResult(arrayList4, reply);
                CredentialHelper helper3 = (CredentialHelper) this.api;
                // Same API 28 gate and error code as registration.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    authenticateResult.error(new PasskeyError("android-passkey-unsupported", "Passkeys are only supported on Android API 28 and above.", null));
                    return;
                }
                try {
                    JSONObject requestOptions = CredentialHelper.buildRequestOptions(str4, str5, l2, str6, list3);
                    CredentialHelper.applyOptions(requestOptions, str7);
                    String requestJson = requestOptions.toString();
                    Activity activity = helper3.host.activity;
                    if (activity != null) {
                        GetKeyOption keyOption = new GetKeyOption(requestJson);
                        ArrayList arrayList6 = new ArrayList();
                        arrayList6.add(keyOption);
                        // A null flag is treated as false.
                        boolean z = bool != null ? bool.booleanValue() : false;
                        GetRequest getRequest = new GetRequest(CollectionsKt.toList(arrayList6), z);
                        CancellationSignal cancellationSignal2 = new CancellationSignal();
                        helper3.cancellationSignal = cancellationSignal2;
                        DirectExecutor executor2 = new DirectExecutor();
                        CredentialCallback resultCallback = new ResultCallback(17, authenticateResult);
                        ProviderHandle provider2 = ProviderFactory.findForGet(new ProviderFactory(activity, 0), getRequest);
                        if (provider2 == null) {
                            resultCallback.onError(new NoGetProviderException("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
                            return;
                        } else {
                            provider2.onGetCredential(activity, getRequest, cancellationSignal2, executor2, resultCallback);
                            return;
                        }
                    }
                    throw new IllegalStateException("Activity not found");
                } catch (JSONException e2) {
                    // JSON failures here go to ExceptionUtils.raise; authenticateResult is not
                    // called.
                    ExceptionUtils.raise(e2);
                    return;
                }
            // Cancels the pending register or authenticate request, if any. Clearing the field
            // makes a repeated cancel a no-op.
            case 3:
                ArrayList arrayList7 = new ArrayList();
                CredentialHelper helper4 = (CredentialHelper) this.api;
                CancellationSignal cancellationSignal3 = helper4.cancellationSignal;
                if (cancellationSignal3 != null) {
                    cancellationSignal3.cancel();
                    helper4.cancellationSignal = null;
                }
                // Always replies with a one-element list holding null, even when nothing was
                // pending.
                arrayList7.add(0, null);
                reply.reply(arrayList7);
                return;
            case 4:
                ArrayList arrayList8 = new ArrayList();
                ArrayList arrayList9 = (ArrayList) obj;
                String str8 = (String) arrayList9.get(0);
                String str9 = (String) arrayList9.get(1);
                SignalUnknownResult signalUnknownResult = new SignalUnknownResult(arrayList8, reply);
                CredentialHelper helper5 = (CredentialHelper) this.api;
                try {
                    // Signal payload with rpId and credentialId, from arguments 0 and 1.
                    JSONObject jSONObject3 = new JSONObject();
                    jSONObject3.put("rpId", str8);
                    jSONObject3.put("credentialId", str9);
                    String unknownSignalJson = jSONObject3.toString();
                    helper5.sendSignal(new UnknownCredentialSignal(unknownSignalJson), signalUnknownResult);
                    return;
                } catch (JSONException e3) {
                    signalUnknownResult.error(e3);
                    return;
                }
            case 5:
                ArrayList arrayList10 = new ArrayList();
                ArrayList arrayList11 = (ArrayList) obj;
                String str10 = (String) arrayList11.get(0);
                String str11 = (String) arrayList11.get(1);
                List list4 = (List) arrayList11.get(2);
                SignalAcceptedResult signalAcceptedResult = new SignalAcceptedResult(arrayList10, reply);
                CredentialHelper helper6 = (CredentialHelper) this.api;
                try {
                    JSONObject jSONObject5 = new JSONObject();
                    jSONObject5.put("rpId", str10);
                    jSONObject5.put("userId", str11);
                    // The accepted IDs list becomes a JSON array. For example, ["a","b"] gives
                    // allAcceptedCredentialIds:["a","b"].
                    jSONObject5.put("allAcceptedCredentialIds", new JSONArray(list4));
                    String acceptedSignalJson = jSONObject5.toString();
                    helper6.sendSignal(new AcceptedCredentialsSignal(acceptedSignalJson), signalAcceptedResult);
                    return;
                } catch (JSONException e4) {
                    signalAcceptedResult.error(e4);
                    return;
                }
            // Same argument layout as id 1, except index 8 is a Boolean passed to
            // createRestoreCredential. No extra options are applied.
            case 6:
                ArrayList arrayList12 = new ArrayList();
                ArrayList arrayList13 = (ArrayList) obj;
                String str12 = (String) arrayList13.get(0);
                RelyingPartyOptions relyingParty2 = (RelyingPartyOptions) arrayList13.get(1);
                UserOptions user2 = (UserOptions) arrayList13.get(2);
                SelectionOptions selection2 = (SelectionOptions) arrayList13.get(3);
                List list5 = (List) arrayList13.get(4);
                Long l3 = (Long) arrayList13.get(5);
                String str13 = (String) arrayList13.get(6);
                List list6 = (List) arrayList13.get(7);
                Boolean bool2 = (Boolean) arrayList13.get(8);
                RegisterRestoreResult registerRestoreResult = new RegisterRestoreResult(arrayList12, reply);
                CredentialHelper helper7 = (CredentialHelper) this.api;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    registerRestoreResult.error(new PasskeyError("restore-credential-unsupported", "Restore credentials are only supported on Android API 28 and above.", null));
                    return;
                }
                String restoreCreationJson;
                try {
                    restoreCreationJson = CredentialHelper.buildCreationOptions(str12, relyingParty2, user2, selection2, list5, l3, str13, list6).toString();
                } catch (JSONException e5) {
                    Log.e("MessageHandler", "Error creating JSON", e5);
                    registerRestoreResult.error(e5);
                    return;
                }
                // Runs outside the try, so its failures are not reported as JSON errors.
                helper7.createRestoreCredential(restoreCreationJson, bool2, registerRestoreResult);
                return;
            // Restore-credential authentication. Options are built like id 2, but without the
            // extra options argument.
            case 7:
                ArrayList arrayList14 = new ArrayList();
                ArrayList arrayList15 = (ArrayList) obj;
                String str14 = (String) arrayList15.get(0);
                String str15 = (String) arrayList15.get(1);
                Long l4 = (Long) arrayList15.get(2);
                String str16 = (String) arrayList15.get(3);
                List list7 = (List) arrayList15.get(4);
                AuthenticateRestoreResult authenticateRestoreResult = new AuthenticateRestoreResult(arrayList14, reply);
                CredentialHelper helper8 = (CredentialHelper) this.api;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    authenticateRestoreResult.error(new PasskeyError("restore-credential-unsupported", "Restore credentials are only supported on Android API 28 and above.", null));
                    return;
                }
                String restoreRequestJson;
                try {
                    restoreRequestJson = CredentialHelper.buildRequestOptions(str14, str15, l4, str16, list7).toString();
                } catch (JSONException e6) {
                    Log.e("MessageHandler", "Error creating JSON", e6);
                    authenticateRestoreResult.error(e6);
                    return;
                }
                PluginHost pluginHost = helper8.host;
                Context context3;
                // Prefer the activity, fall back to the application context.
                try {
                    // The exception thrown here is caught just below and only triggers the
                    // fallback.
                    context3 = pluginHost.activity;
                    if (context3 == null) {
                        throw new IllegalStateException("Activity not found");
                    }
                } catch (IllegalStateException unused) {
                    context3 = pluginHost.applicationContext;
                    if (context3 == null) {
                        Checks.failState("Application context not found");
                        return;
                    }
                }
                ArrayList arrayList16 = new ArrayList();
                Bundle bundle = new Bundle();
                bundle.putString("androidx.credentials.BUNDLE_KEY_GET_RESTORE_CREDENTIAL_REQUEST", restoreRequestJson);
                RestoreOption restoreOption = new RestoreOption("androidx.credentials.TYPE_RESTORE_CREDENTIAL", bundle, new Bundle(), false, SetsKt.emptySet(), 2000);
                // The request must be non-empty, valid JSON.
                boolean validJson = restoreRequestJson.length() != 0;
                if (validJson) {
                    try {
                        // Parsed only to validate the JSON; the result is discarded.
                        new JSONObject(restoreRequestJson);
                    } catch (Exception unused2) {
                        validJson = false;
                    }
                }
                if (!validJson) {
                    Checks.failArgument("requestJson must not be empty, and must be a valid JSON");
                    return;
                }
                arrayList16.add(restoreOption);
                GetRequest getRequest2 = new GetRequest(CollectionsKt.toList(arrayList16), false);
                DirectExecutor executor3 = new DirectExecutor();
                CredentialCallback callback2 = new CallbackAdapter(17, authenticateRestoreResult);
                ProviderHandle provider3 = ProviderFactory.findForGet(new ProviderFactory(context3, 0), getRequest2);
                if (provider3 == null) {
                    callback2.onError(new NoGetProviderException("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
                    return;
                }
                // No cancellation signal is passed or stored, so id 3 cannot cancel this request.
                provider3.onGetCredential(context3, getRequest2, null, executor3, callback2);
                return;
            // Clears restore credentials. Below API 28 it reports success without contacting any
            // provider.
            default:
                ArrayList arrayList17 = new ArrayList();
                ClearRestoreResult clearResult = new ClearRestoreResult(arrayList17, reply);
                CredentialHelper helper9 = (CredentialHelper) this.api;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    clearResult.success();
                    return;
                }
                // Uses the application context, so no activity is required.
                Context context7 = helper9.host.applicationContext;
                if (context7 != null) {
                    ClearRequest clearRequest = new ClearRequest();
                    DirectExecutor executor4 = new DirectExecutor();
                    ResultCallback clearCallback = new ResultCallback(18, clearResult);
                    ProviderHandle provider4 = ProviderFactory.findForClear(new ProviderFactory(context7, 0), "androidx.credentials.TYPE_CLEAR_RESTORE_CREDENTIAL");
                    if (provider4 == null) {
                        clearCallback.onError(new NoClearProviderException());
                        return;
                    } else {
                        // No cancellation signal is passed, so id 3 cannot cancel this request
                        // either.
                        provider4.onClearCredential(clearRequest, null, executor4, clearCallback);
                        return;
                    }
                }
                Checks.failState("Application context not found");
                return;
        }
    }
}
