/*
 * Records long microphone sessions on a dedicated thread and cuts the audio into separately
 * encoded files, so a whole session is never held in memory. The thread started by batDau reads
 * about 40 ms of 16-bit mono PCM at a time. It reports a level through khiMuc and, unless tamDung
 * is set, feeds the bytes into the current Doan, which drives a MediaCodec encoder and a
 * MediaMuxer. When a Doan reaches MAU_MOI_DOAN samples it is closed, handed to khiXongDoan and
 * numbering moves on from sttDau. ketThuc raises the stop flag, and the thread's finally block
 * closes the last partial Doan.
 */
package vn.elmemex.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import java.io.File
import kotlin.math.log10

/**
 * Ghi âm dài mà không giữ cả buổi trong RAM: mỗi ~5 phút khép một đoạn, lưu tệp rồi báo ra ngoài.
 *
 * Dùng OPUS/ogg khi máy có bộ mã hóa OPUS, không thì AAC/m4a. Nguồn MIC, một kênh, 48 kHz.
 */
class GhiHop(
    private val thuMuc: File,
    private val sttDau: Int,
    private val daGhiMsDau: Long,
    private val khiXongDoan: (KhoHop.DoanCho) -> Unit,
    private val khiMuc: (Float) -> Unit,
    private val khiLoi: (String) -> Unit,
    private val hopId: String,
) {
    private var luong: Thread? = null

    /** Đã ghi bao nhiêu mẫu từ đầu buổi (tính cả những miếng đã lưu). */
    @Volatile
    var mauDaGhi = daGhiMsDau * SR / 1000
        private set

    /** Thời gian đã ghi (ms), tính theo số mẫu. */
    fun thoiGianMs(): Long = mauDaGhi * 1000 / SR

    /**
     * Checked once per loop pass, so a stop only takes effect after the current blocking read
     * returns.
     */
    @Volatile private var dung = false

    /** true thì vòng ghi vẫn đọc mic (vẫn báo mức âm) nhưng không dồn vào bộ mã —
     *  khoảng đó không có trong bản ghi. */
    @Volatile
    var tamDung: Boolean = false

    fun batDau() {
        // Cleared here so a stop left over from an earlier ketThuc does not end the new loop at
        // once.
        dung = false
        luong = Thread(::chay, "ghi-hop").apply { priority = Thread.MAX_PRIORITY; start() }
    }

    /** Báo dừng rồi chờ luồng ghi khép đoạn dở dang. */
    fun ketThuc() {
        // If closing takes longer than 8 s, join returns while the thread keeps running and still
        // finishes its segment.
        dung = true
        // chờ tối đa 8 giây
        luong?.join(8_000)
    }

    private fun chay() {
        val bd = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        @Suppress("MissingPermission")
        val rec =
            try {
                // The internal buffer holds at least SR*2*2 = 192 000 bytes, about two seconds of
                // mono 16-bit audio, or the platform minimum if that is larger.
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SR,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(bd, SR * 2 * 2),
                )
            } catch (e: Exception) {
                khiLoi("Không mở được micro: ${e.message}")
                return
            }
        // Construction can succeed without the recorder being usable, so the state is checked
        // before any read.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            khiLoi("Micro đang bận (cuộc gọi hoặc app khác đang ghi âm)")
            rec.release()
            return
        }
        // 48 000 * 2 / 25 = 3840 bytes, which is 1920 samples or 40 ms.
        val buf = ByteArray(SR * 2 / 25) // ~40ms
        var stt = sttDau
        var doan: Doan? = null
        var lanBaoMuc = 0L
        try {
            rec.startRecording()
            while (!dung) {
                // A zero-length read is retried, and a negative result is an error code that ends
                // the loop.
                val n = rec.read(buf, 0, buf.size)
                if (n <= 0) {
                    if (n < 0) {
                        khiLoi("Micro dừng (mã $n)")
                        break
                    }
                    continue
                }
                val t = System.currentTimeMillis()
                // Levels are throttled by wall-clock time to at most one report per 200 ms.
                if (t - lanBaoMuc > 200) {
                    var s = 0.0
                    for (i in 0 until n / 2) {
                        // Little-endian assembly: the low byte is masked and the high byte keeps
                        // its sign, then toShort restores the 16-bit signed value.
                        val v = (buf[i * 2].toInt() and 0xff) or (buf[i * 2 + 1].toInt() shl 8)
                        val vs = v.toShort().toDouble()
                        s += vs * vs
                    }
                    // RMS normalised to full scale in dB, so full scale gives about 0. The 1e-9
                    // avoids log10(0), so silence reports about -180.
                    khiMuc(
                        (20 * log10(
                            (kotlin.math.sqrt(s / (n / 2)) / 32768.0) + 1e-9,
                        )).toFloat(),
                    )
                    lanBaoMuc = t
                }
                // While paused, nothing is encoded and mauDaGhi stays fixed, so thoiGianMs freezes
                // and the paused span is absent from the timeline.
                if (!tamDung) {
                    // A segment is opened lazily on the first unpaused buffer, stamped with the
                    // current timeline position.
                    if (doan == null) doan = Doan(stt, thoiGianMs())
                    doan!!.dua(buf, n)
                    mauDaGhi += n / 2
                    // Uses >= because a read may overshoot the limit; with full 1920-sample reads,
                    // 7500 reads reach 14 400 000 exactly.
                    if (doan!!.mau >= MAU_MOI_DOAN) {
                        xong(doan!!)
                        doan = null
                        stt++
                    }
                }
            }
        } catch (e: Exception) {
            // An exception ends the loop, but the finally block still closes whatever segment is
            // open.
            NhatKy.w("hop", "ghi âm lỗi", e)
            khiLoi("Ghi âm lỗi: ${e.message}")
        } finally {
            // stop can throw, for example if recording never started; it is swallowed so release
            // and the final segment close still run.
            try {
                rec.stop()
            } catch (_: Exception) {}
            rec.release()
            doan?.let { xong(it) }
        }
    }

    /**
     * A zero length means there is no muxer track or no samples, so the file is deleted instead of
     * being reported.
     */
    private fun xong(d: Doan) {
        val doDaiMs = d.dong()
        if (doDaiMs > 0) {
            khiXongDoan(KhoHop.DoanCho(hopId, d.stt, d.tep.path, d.batDauMs, doDaiMs, d.loai))
        } else {
            d.tep.delete()
        }
    }

    /**
     * One output file per instance: construction creates the muxer file and starts the encoder,
     * dua feeds PCM, and dong finishes the file and returns its length.
     */
    private inner class Doan(
        val stt: Int,
        /** Mốc đầu đoạn trên dòng thời gian của buổi ghi (ms), không phải giờ đồng hồ. */
        val batDauMs: Long,
    ) {
        /**
         * Counts only samples fed to this encoder. It drives both the presentation timestamps and
         * the returned length.
         */
        var mau = 0L
        val opus = GhiHop.coOpus
        val loai = if (opus) "audio/ogg" else "audio/mp4"
        /**
         * The file name is zero-padded to four digits from stt, for example doan_0007.ogg.
         */
        val tep: File = File(thuMuc, String.format("doan_%04d.%s", stt, if (opus) "ogg" else "m4a"))

        val muxer = MediaMuxer(tep.path, if (opus) MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        /**
         * Stays -1 until the encoder reports its output format; before that the muxer is not
         * started and no samples are written.
         */
        var ranh = -1
        val tt = MediaCodec.BufferInfo()
        val ma: MediaCodec

        init {
            val mime = if (opus) MediaFormat.MIMETYPE_AUDIO_OPUS else MediaFormat.MIMETYPE_AUDIO_AAC
            val f = MediaFormat.createAudioFormat(mime, GhiHop.SR, 1)
            f.setInteger(MediaFormat.KEY_BIT_RATE, if (opus) 32_000 else 48_000)
            f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
            if (!opus) f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            ma = MediaCodec.createEncoderByType(mime)
            ma.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            ma.start()
        }

        /**
         * Đưa n byte PCM vào bộ mã, rút đầu ra sau mỗi lần đưa.
         */
        fun dua(
            b: ByteArray,
            n: Int,
        ) {
            var pos = 0
            while (pos < n) {
                // Waits up to 10 ms for an input buffer; if none is free, it drains output so the
                // codec can free buffers, then retries.
                val idx = ma.dequeueInputBuffer(10_000)
                if (idx < 0) {
                    rut(false)
                    continue
                }
                val inp = ma.getInputBuffer(idx)!!
                inp.clear()
                // A read larger than one input buffer is split across several buffers.
                val cap = minOf(n - pos, inp.capacity())
                inp.put(b, pos, cap)
                // The timestamp is in microseconds, taken from samples already queued; after 1920
                // samples it is 40 000 µs.
                ma.queueInputBuffer(idx, 0, cap, mau * 1_000_000 / GhiHop.SR, 0)
                mau += cap / 2
                pos += cap
                rut(false)
            }
        }

        fun rut(het: Boolean) {
            while (true) {
                // Without het, polling is non-blocking and returns as soon as nothing is ready;
                // with het, it keeps polling until the end-of-stream buffer arrives.
                val idx = ma.dequeueOutputBuffer(tt, if (het) 10_000 else 0)
                when {
                    // A track can only be added once the format is known, and the muxer is started
                    // right then.
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        ranh = muxer.addTrack(ma.outputFormat)
                        muxer.start()
                    }
                    idx >= 0 -> {
                        val out = ma.getOutputBuffer(idx)!!
                        // Config buffers and empty buffers are not written as samples.
                        if ((tt.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && tt.size > 0 && ranh >= 0) {
                            out.position(tt.offset)
                            out.limit(tt.offset + tt.size)
                            muxer.writeSampleData(ranh, out, tt)
                        }
                        ma.releaseOutputBuffer(idx, false)
                        if ((tt.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                    }
                    else -> if (!het) return
                }
            }
        }

        /** Đóng đoạn: gửi cờ hết, rút nốt, dừng bộ mã và muxer. Trả về độ dài (ms), 0 = hỏng. */
        fun dong(): Long {
            try {
                // Waits up to 50 ms for an input buffer, drains and retries once; if none is free,
                // end-of-stream is not sent and only pending output is drained.
                var idx = ma.dequeueInputBuffer(50_000)
                if (idx < 0) {
                    rut(false)
                    idx = ma.dequeueInputBuffer(50_000)
                }
                if (idx >= 0) {
                    // An empty buffer flagged as end of stream, stamped at the segment's end.
                    ma.queueInputBuffer(idx, 0, 0, mau * 1_000_000 / GhiHop.SR, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    rut(true)
                } else {
                    rut(false)
                }
            } catch (e: Exception) {
                NhatKy.w("hop", "đóng đoạn $stt lỗi", e)
            }
            // Each teardown step has its own try so one failure does not skip the later releases.
            try {
                ma.stop()
            } catch (_: Exception) {}
            ma.release()
            try {
                // The muxer is only stopped if it was started, which happens when a track was
                // added.
                if (ranh >= 0) muxer.stop()
            } catch (e: Exception) {
                NhatKy.w("hop", "muxer đoạn $stt lỗi", e)
            }
            try {
                muxer.release()
            } catch (_: Exception) {}
            // Length comes from samples, for example 14 400 000 samples gives 300 000 ms.
            return if (ranh >= 0 && mau > 0) mau * 1000 / GhiHop.SR else 0
        }
    }

    companion object {
        const val DOAN_MS = 5 * 60 * 1000L
        const val SR = 48_000
        /**
         * 300 000 ms at 48 kHz gives 14 400 000 samples per segment.
         */
        private const val MAU_MOI_DOAN = DOAN_MS * SR / 1000

        /** Máy có bộ mã hóa OPUS hay không. */
        val coOpus: Boolean by lazy {
            // Evaluated once per process; a case-insensitive match against any regular encoder.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any {
                it.isEncoder && it.supportedTypes.any { x -> x.equals("audio/opus", true) }
            }
        }
    }
}
