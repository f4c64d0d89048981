/*
 * Callable that makes one blocking speaker-recognition call on a VoiceProfileClient and wraps the
 * native handle it returns. The kind chosen at construction picks the operation. Kind 0 builds a
 * VoiceProfile; any other value builds a VoiceProfilePhraseResult. Both use the profile type and
 * id stored here.
 */
package voiceprofile;

import com.microsoft.cognitiveservices.speech.speaker.VoiceProfile;
import com.microsoft.cognitiveservices.speech.speaker.VoiceProfileClient;
import com.microsoft.cognitiveservices.speech.speaker.VoiceProfilePhraseResult;
import com.microsoft.cognitiveservices.speech.speaker.VoiceProfileType;
import com.microsoft.cognitiveservices.speech.util.Contracts;
import com.microsoft.cognitiveservices.speech.util.IntRef;

import java.util.concurrent.Callable;

public final class VoiceProfileRequest implements Callable {
    public final int kind;
    public final VoiceProfileClient client;
    public final VoiceProfileType type;
    public final String profileId;

    public VoiceProfileRequest(VoiceProfileClient client, VoiceProfileType type, String profileId, int kind) {
        this.kind = kind;
        this.client = client;
        this.type = type;
        this.profileId = profileId;
    }

    @Override
    public final Object call() {
        // Out-parameter filled by the native call; it starts at 0, and its value becomes the
        // handle held by the returned object.
        IntRef profileHandle;
        switch (kind) {
            case 0:
                profileHandle = new IntRef(0L);
                VoiceProfileClient client = this.client;
                // throwIfFail turns a failure code into an exception, so a result object is built
                // only after a successful call.
                Contracts.throwIfFail(VoiceProfileClient.b(this.type.getValue(), client, profileHandle, client.a, this.profileId));
                return new VoiceProfile(profileHandle.getValue());
            default:
                VoiceProfileClient client2 = this.client;
                profileHandle = new IntRef(0L);
                Contracts.throwIfFail(VoiceProfileClient.d(this.type.getValue(), client2, profileHandle, client2.a, this.profileId));
                return new VoiceProfilePhraseResult(profileHandle.getValue());
        }
    }
}
