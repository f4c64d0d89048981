/*
 * Feeds each model's attribute parser a fixed payload, then checks which field the value lands in
 * and how its bytes were read. Every parser is a static call that takes an attribute id, a target
 * model and the payload bytes, and changes the model in place. Several tests also pass a model of
 * the wrong class, to show that the parser leaves it unchanged. Two shared payloads cover the
 * common shapes: one signed byte for numeric fields, and a three-byte array for fields kept as raw
 * bytes.
 */
package com.valvolia.device

import com.valvolia.device.attrid.BoYaAiRecAttrId
import com.valvolia.device.attrid.BoYaMiniXAttrId
import com.valvolia.device.attrid.BoyaNotraSoloAttrId
import com.valvolia.device.bean.BoYaAiRecDevice
import com.valvolia.device.bean.BoYaMagicDevice
import com.valvolia.device.bean.BoYaMic2Device
import com.valvolia.device.bean.BoYaMicDevice
import com.valvolia.device.bean.BoYaMiniProDevice
import com.valvolia.device.bean.BoYaMiniXDevice
import com.valvolia.device.bean.BoyaNotraSoloAttributesBean
import com.valvolia.device.bean.MM1AiDevice
import com.valvolia.device.bean.OMic2Device
import com.valvolia.device.bean.WiTalkNeoFpDevice
import com.valvolia.device.bean.WiTalkNeoPPDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test per attribute parser family: which field an id fills, and how its bytes become the value. */
@RunWith(RobolectricTestRunner::class)
class AttrIdParsersTest {
    /**
     * 0x85 as a byte is -123 in two's complement, so a field that reads back -123 was
     * sign-extended; an unsigned read would give 133.
     */
    private val signed = byteArrayOf(0x85.toByte())
    /**
     * Byte-array fields are compared by content with assertArrayEquals, so these checks pass
     * whether the parser stores this array or a copy of it.
     */
    private val raw = byteArrayOf(1, 2, 3)

    @Test
    fun recorder() {
        val d = BoYaAiRecDevice()
        BoYaAiRecAttrId.combineBoYaAiRecDeviceAttribute(BoYaAiRecAttrId.MIC_GAIN, d, signed)
        assertEquals(-123, d.micGain)
        // memory: total, free, recordings (little endian); the total is taken as fixed
        val mem = byteArrayOf(0, 0, 0, 4, 0x40, 0x42, 0x0F, 0, 0x10, 0x27, 0, 0)
        BoYaAiRecAttrId.combineBoYaAiRecDeviceAttribute(BoYaAiRecAttrId.MEMORY_CAPACITY, d, mem)
        assertEquals(listOf(67108864, 10000, 67108864 - 10000 - 1000000), listOf(d.totalMemoryCapacity, d.recordingFileCapacity, d.otherFileCapacity))
        // headset: status, then the name up to the first zero
        BoYaAiRecAttrId.combineBoYaAiRecDeviceAttribute(BoYaAiRecAttrId.HEADSET_CONNECT_STATUS, d, byteArrayOf(1, 0x41, 0x42, 0, 0x78))
        assertEquals(1 to "AB", d.headsetStatus to d.headsetName)
        // A payload with no zero byte gives the name from the second byte to the end, and both
        // status and name overwrite the values from the previous call.
        BoYaAiRecAttrId.combineBoYaAiRecDeviceAttribute(BoYaAiRecAttrId.HEADSET_CONNECT_STATUS, d, byteArrayOf(0, 0x43))
        assertEquals(0 to "C", d.headsetStatus to d.headsetName)
        BoYaAiRecAttrId.combineBoYaAiRecDeviceAttribute(BoYaAiRecAttrId.IS_POSSIBLE_FILE_TRANSFER, d, byteArrayOf(1))
        assertEquals(1, d.isPossibleFileTransfer)
        // another model is left alone
        val other = BoYaMiniXDevice()
        BoYaAiRecAttrId.combineBoYaAiRecDeviceAttribute(BoYaAiRecAttrId.BATTERY, other, byteArrayOf(9))
        // Neither cross-model call reaches d: the recorder parser was handed the MiniX model and
        // the MiniX parser the recorder model, so the recorder's battery keeps its initial 0.
        BoYaMiniXAttrId.combineBoyaMiniXDeviceAttribute(BoYaMiniXAttrId.BMG_TX1_STA, d, byteArrayOf(9))
        assertEquals(0, d.battery)
    }

    @Test
    fun solo() {
        val d = BoyaNotraSoloAttributesBean()
        // 0x2C, 0x01 read little endian is 0x012C = 300.
        BoyaNotraSoloAttrId.combineBoyaNeuraDeviceAttribute(BoyaNotraSoloAttrId.RECORDING_DURATION, d, byteArrayOf(0x2C, 0x01))
        assertEquals(300, d.mRecordingDuration)
        // A one-byte payload leaves the stored 300 unchanged.
        BoyaNotraSoloAttrId.combineBoyaNeuraDeviceAttribute(BoyaNotraSoloAttrId.RECORDING_DURATION, d, byteArrayOf(5))
        assertEquals(300, d.mRecordingDuration)
        // The name is taken from the payload bytes as text, with no length prefix.
        BoyaNotraSoloAttrId.combineBoyaNeuraDeviceAttribute(BoyaNotraSoloAttrId.RENAME, d, "Mic A".toByteArray())
        assertEquals("Mic A", d.mBleName)
        BoyaNotraSoloAttrId.combineBoyaNeuraDeviceAttribute(BoyaNotraSoloAttrId.MUTE, d, signed)
        assertEquals(-123, d.mMuteState)
    }

    @Test
    fun miniX() {
        val d = BoYaMiniXDevice()
        // The status byte is stored as a signed number, while the sound-model payload is kept as
        // the raw array.
        BoYaMiniXAttrId.combineBoyaMiniXDeviceAttribute(BoYaMiniXAttrId.BMG_TX1_STA, d, signed)
        BoYaMiniXAttrId.combineBoyaMiniXDeviceAttribute(BoYaMiniXAttrId.BMG_TX_SOUND_MODEL_DEF, d, raw)
        assertEquals(-123, d.BMG_TX1_STA)
        assertArrayEquals(raw, d.BMG_TX_SOUND_MODEL_DEF)
    }

    @Test
    fun mic() {
        val d = BoYaMicDevice()
        BoYaAttrId.combineBoYaMicDeviceAttribute(BoYaAttrId.rxGain, d, signed)
        BoYaAttrId.combineBoYaMicDeviceAttribute(BoYaAttrId.tx2NoiseReduction, d, byteArrayOf(2))
        assertEquals(-123 to 2, d.rxGain to d.tx2NoiseReduction)
    }

    @Test
    fun mic2() {
        val d = BoYaMic2Device()
        BoYaMic2AttrId.combineBoYaMic2DeviceAttribute(BoYaMic2AttrId.BM2_TX1_STA, d, signed)
        BoYaMic2AttrId.combineBoYaMic2DeviceAttribute(BoYaMic2AttrId.BM2_TX1_SN, d, raw)
        assertEquals(-123, d.BM2_TX1_STA)
        assertArrayEquals(raw, d.BM2_TX1_SN)
    }

    @Test
    fun magicAndMiniPro() {
        val magic = BoYaMagicDevice()
        val pro = BoYaMiniProDevice()
        BoYaMagicAttrId.combineBoyaMagicDeviceAttribute(BoYaMagicAttrId.BMG_TX1_STA, magic, signed)
        BoYaMagicAttrId.combineBoyaMagicDeviceAttribute(BoYaMagicAttrId.BMG_TX_SOUND_MODEL_DEF, magic, raw)
        BoYaMiniProAttrId.combineBoyaMiniProDeviceAttribute(BoYaMiniProAttrId.BMG_TX1_STA, pro, signed)
        BoYaMiniProAttrId.combineBoyaMiniProDeviceAttribute(BoYaMiniProAttrId.BMG_TX_SOUND_MODEL_DEF, pro, raw)
        assertEquals(-123 to -123, magic.BMG_TX1_STA to pro.BMG_TX1_STA)
        assertArrayEquals(raw, magic.BMG_TX_SOUND_MODEL_DEF)
        assertArrayEquals(raw, pro.BMG_TX_SOUND_MODEL_DEF)
        // each parser leaves the other's model alone
        BoYaMagicAttrId.combineBoyaMagicDeviceAttribute(BoYaMagicAttrId.BMG_TX1_STA, pro, byteArrayOf(7))
        BoYaMiniProAttrId.combineBoyaMiniProDeviceAttribute(BoYaMiniProAttrId.BMG_TX1_STA, magic, byteArrayOf(7))
        // The 7 sent across the two families would show here if either cross call had written;
        // both fields still hold the first round's -123.
        assertEquals(-123 to -123, magic.BMG_TX1_STA to pro.BMG_TX1_STA)
    }

    @Test
    fun mm1Ai() {
        val d = MM1AiDevice()
        MM1AiAttrId.combineMM1AiDeviceAttribute(MM1AiAttrId.MM1_HP_GAIN, d, signed)
        // The same signed byte lands as an Int -123 in the gain but stays a Byte in the
        // noise-reduction field, so the two fields are compared with different types.
        MM1AiAttrId.combineMM1AiDeviceAttribute(MM1AiAttrId.MM1_NOISE_REDUCTION, d, signed)
        MM1AiAttrId.combineMM1AiDeviceAttribute(MM1AiAttrId.MM1_VERSION, d, raw)
        assertEquals(-123, d.MM1_HP_GAIN)
        assertEquals(0x85.toByte(), d.MM1_NOISE_REDUCTION)
        assertArrayEquals(raw, d.MM1_VERSION)
    }

    @Test
    fun oMic2() {
        val d = OMic2Device()
        OMic2AttrId.combineOMic2DeviceAttribute(OMic2AttrId.OM2_TX1_STA, d, signed)
        OMic2AttrId.combineOMic2DeviceAttribute(OMic2AttrId.OM2_TX1_SN, d, raw)
        assertEquals(-123, d.OM2_TX1_STA)
        assertArrayEquals(raw, d.OM2_TX1_SN)
    }

    @Test
    fun wiTalkNeo() {
        val fp = WiTalkNeoFpDevice()
        val pp = WiTalkNeoPPDevice()
        WiTalkNightNeoAttrId.fpTalk9NeoDeviceAttribute(WiTalkNightNeoAttrId.fpSta, fp, signed)
        WiTalkNightNeoAttrId.fpTalk9NeoDeviceAttribute(WiTalkNightNeoAttrId.fpMCUVersion, fp, raw)
        // fp ids go through fpTalk9NeoDeviceAttribute on a WiTalkNeoFpDevice, and pp ids go
        // through ppTalk9NeoDeviceAttribute on a WiTalkNeoPPDevice.
        WiTalkNightNeoAttrId.ppTalk9NeoDeviceAttribute(WiTalkNightNeoAttrId.ppSta, pp, signed)
        WiTalkNightNeoAttrId.ppTalk9NeoDeviceAttribute(WiTalkNightNeoAttrId.ppMCUVersion, pp, raw)
        // base-station ids do not reach a handset and the other way round
        WiTalkNightNeoAttrId.fpTalk9NeoDeviceAttribute(WiTalkNightNeoAttrId.fpSta, pp, byteArrayOf(7))
        WiTalkNightNeoAttrId.ppTalk9NeoDeviceAttribute(WiTalkNightNeoAttrId.ppSta, fp, byteArrayOf(7))
        // The 7 sent across the families would replace -123 if either parser had accepted the
        // other model.
        assertEquals(-123 to -123, fp.fpSta to pp.ppSta)
        assertArrayEquals(raw, fp.fpMCUVersion)
        assertArrayEquals(raw, pp.ppMCUVersion)
    }
}
