/*
 * Callable that runs one speaker-recognition operation for an existing VoiceProfile and wraps the
 * native result handle. Kinds 0 and 1 pass the profile's native implementation to two different
 * client calls, and each yields a VoiceProfileResult. Any other kind passes the profile's type
 * value and id string instead and yields a VoiceProfileEnrollmentResult.
 */
package voiceprofile;

import com.microsoft.cognitiveservices.speech.speaker.VoiceProfile;
import com.microsoft.cognitiveservices.speech.speaker.VoiceProfileClient;
import com.microsoft.cognitiveservices.speech.speaker.VoiceProfileEnrollmentResult;
import com.microsoft.cognitiveservices.speech.speaker.VoiceProfileResult;
import com.microsoft.cognitiveservices.speech.util.Contracts;
import com.microsoft.cognitiveservices.speech.util.IntRef;

import java.util.concurrent.Callable;

public final class VoiceProfileResultTask implements Callable {
    public final int kind;
    public final VoiceProfileClient client;
    public final VoiceProfile profile;

    public VoiceProfileResultTask(VoiceProfileClient client, VoiceProfile profile, int kind) {
        this.kind = kind;
        this.client = client;
        this.profile = profile;
    }

    @Override
    public final Object call() {
        // Starts at 0 and is filled by the native call; the returned object takes the handle it
        // then holds.
        IntRef resultHandle;
        switch (kind) {
            case 0:
                resultHandle = new IntRef(0L);
                VoiceProfileClient client = this.client;
                // throwIfFail raises on a failure code before any result is built, so a failed
                // call never returns a wrapper around the initial 0 handle.
                Contracts.throwIfFail(VoiceProfileClient.h(client, client.a, this.profile.getImpl(), resultHandle));
                return new VoiceProfileResult(resultHandle.getValue());
            case 1:
                VoiceProfileClient client2 = this.client;
                resultHandle = new IntRef(0L);
                Contracts.throwIfFail(VoiceProfileClient.j(client2, client2.a, this.profile.getImpl(), resultHandle));
                return new VoiceProfileResult(resultHandle.getValue());
            default:
                IntRef enrollmentHandle = new IntRef(0L);
                VoiceProfileClient client3 = this.client;
                String id = this.profile.getId();
                Contracts.throwIfFail(VoiceProfileClient.l(this.profile.getType().getValue(), client3, enrollmentHandle, client3.a, id));
                return new VoiceProfileEnrollmentResult(enrollmentHandle.getValue());
        }
    }
}
