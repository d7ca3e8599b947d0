/*
 * Tracks the state of a guest connection and turns terminal states into the matching user dialog
 * or an application exit. handleStateChange converts a Declined state into a Terminated one
 * through toTerminated and hands it to the inherited set, while a Terminated state goes to
 * handleTerminalState. handleTerminalState moves to the EDT under any modality and calls
 * processConnectionCode with an exit callback as onClose. The companion object holds a nine-slot
 * encoded string pool, filled once by its init block, and a parallel cache that decodeString fills
 * on demand to supply bundle keys and error texts.
 */
package com.intellij.cwm.connection.frontend.split

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.exception.UnableToConnectException
import com.jetbrains.thinclient.connection.state.IdeConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The coroutine scope is only passed on to IdeConnectionState; this class keeps no reference of
 * its own.
 */
class CwmConnectionState(cs: CoroutineScope) : IdeConnectionState(cs) {
  /**
   * Built once, at construction, from a pooled string plus the client id of the session current at
   * that moment; it is used only as the prefix of the unknown-code error in processConnectionCode.
   */
  val name: String = decodeString(2045740560 - (-15026).toChar().code, 2045740560 - (-26607).toChar().code, 39434140450677L.toInt()) +
                     ClientSessionsUtil.getCurrentSession(application).clientId.value

  /**
   * Only Declined and Terminated trigger work; every other kind falls into the empty else and is
   * ignored. A Declined state shows no dialog here: it is converted and passed to set.
   */
  suspend fun handleStateChange(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> {
        set(state.toTerminated())
      }
      is ConnectionStateKind.Terminated -> {
        handleTerminalState(state.exitCode, state.message)
      }
      else -> {}
    }
  }

  /**
   * Dispatchers.EDT satisfies the EDT assertion in processConnectionCode, and ModalityState.any()
   * lets the block run even while a modal dialog is open.
   */
  suspend fun handleTerminalState(exitCode: Int, message: String?): Unit = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    // The callback exits with the raw exitCode received here, not with the value of the converted
    // ConnectionCode.
    processConnectionCode(exitCode.toConnectionCode(), message) {
      exitApplication(exitCode)
    }
  }

  /**
   * Must be called on the EDT. onClose defaults to null, and each branch decides whether it is
   * invoked directly, handed to a dialog, or not used at all.
   */
  private fun processConnectionCode(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // Shared purposeId for every decodeString call in this method; Long.toInt keeps only the low
    // 32 bits of the literal.
    val stringKey = 4923916559531L.toInt()
    // Fails immediately if called off the EDT, before any dialog is built.
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // Returns without invoking onClose, so the exit callback does not run for these codes.
      ConnectionCode.OK, ConnectionCode.LAUNCHED_IN_OTHER_PROCESS -> return
      // No dialog for these two codes; the callback, if one was given, runs at once.
      ConnectionCode.USER_CANCELED, ConnectionCode.CLIENT_DISCONNECTED -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      // Both arguments are looked up in PlatformFrontendSplitBundle by keys from the string pool;
      // onClose is not passed to this dialog.
      ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI -> Messages.showErrorDialog(
        PlatformFrontendSplitBundle.message(
          decodeString(1884000180 + (-29846).toChar().code, 1884000180 + (-29753).toChar().code, stringKey)),
        PlatformFrontendSplitBundle.message(
          decodeString(1884000180 + (-29851).toChar().code, 1884000180 + (-20672).toChar().code, stringKey)))
      ConnectionCode.NO_RETRIES_LEFT_EXIT_CODE -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // A null message is not allowed for this code and makes the call throw
      // IllegalArgumentException instead of showing the dialog.
      ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
        message
        ?: throw IllegalArgumentException(
          decodeString(1884000180 + (-29852).toChar().code, 1884000180 + (-21219).toChar().code, stringKey)), onClose)
      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.HOST_SESSION_ENDED -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.HOST_EXIT -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      // When message is null, a text from CodeWithMeCommonBundle is used instead, so this dialog
      // always receives a non-null text.
      ConnectionCode.UNEXPECTED_ERROR, ConnectionCode.CONNECTION_PROBLEM -> GuestNotifications.showCwmErrorDialog(
        message
        ?: CodeWithMeCommonBundle.message(decodeString(1884000180 + (-29849).toChar().code, -1884000180 + -(-26475).toChar().code, stringKey)), onClose = onClose)
      else -> throw IllegalStateException(
        this.name + decodeString(1884000180 + (-29850).toChar().code, 1884000180 + 30337, stringKey) + connectionCode)
    }
  }

  /**
   * Each of the four handled decline reasons is paired with a ConnectionCode and with the
   * user-visible message of a Declined exception built for that same reason; any other reason
   * throws IllegalStateException with the reason appended.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val (code, message) = when (reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to
        UnableToConnectException.Declined(ConnectionDeclineReason.UserDeclined).userVisibleMessage
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to
        UnableToConnectException.Declined(ConnectionDeclineReason.GuestLimitReached).userVisibleMessage
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to
        UnableToConnectException.Declined(ConnectionDeclineReason.OtherControllerLaunched).userVisibleMessage
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to
        UnableToConnectException.Declined(ConnectionDeclineReason.HostExit).userVisibleMessage
      else -> throw IllegalStateException(decodeString(-1268888670 - 32200, -1268888670 - 23658, 91700577825380L.toInt()) + this.reason)
    }
    // The numeric value of the chosen code becomes the exit code of the Terminated state.
    return ConnectionStateKind.Terminated(code.value, message)
  }

  /**
   * The pool and its cache live in the companion object, so all instances share one decoded copy
   * of each string.
   */
  companion object {
    // Lazily decrypts a pooled string and caches the result.
    private fun decodeString(id: Int, keyId: Int, purposeId: Int): String {
      // The pool slot comes from id, purposeId and a constant XORed together and cut to 16 bits;
      // for example, if id xor purposeId were 0x3fb3, the slot would be 0x3fb3 xor 0x3fb6 = 5. The
      // result has to fall in 0..8, the size of both arrays.
      val index = (id xor purposeId xor 0x3fb6) and 0xffff
      // The check and the store are not synchronized, so two threads may both decode the same
      // slot; each stores an equal interned string.
      if (stringCache.get(index) == null) {
        // A fresh char array is decoded in place, leaving the encoded pool entry unchanged for
        // later calls.
        val charArray = strings.get(index)!!.toCharArray()
        var k: Int
        // The low byte of the first encoded char picks the base offset k; the mask limits the
        // value to 0..255, so only 255 reaches the else branch.
        when (charArray[0].code and 0xff) {
          0 -> k = 197
          1 -> k = 208
          2 -> k = 206
          3 -> k = 32
          4 -> k = 169
          5 -> k = 217
          6 -> k = 25
          7 -> k = 122
          8 -> k = 242
          9 -> k = 0
          10 -> k = 170
          11 -> k = 9
          12 -> k = 11
          13 -> k = 5
          14 -> k = 38
          15 -> k = 235
          16 -> k = 154
          17 -> k = 238
          18 -> k = 253
          19 -> k = 100
          20 -> k = 42
          21 -> k = 109
          22 -> k = 104
          23 -> k = 99
          24 -> k = 241
          25 -> k = 56
          26 -> k = 101
          27 -> k = 203
          28 -> k = 90
          29 -> k = 176
          30 -> k = 130
          31 -> k = 106
          32 -> k = 237
          33 -> k = 188
          34 -> k = 138
          35 -> k = 46
          36 -> k = 137
          37 -> k = 142
          38 -> k = 33
          39 -> k = 192
          40 -> k = 201
          41 -> k = 219
          42 -> k = 159
          43 -> k = 53
          44 -> k = 163
          45 -> k = 60
          46 -> k = 227
          47 -> k = 146
          48 -> k = 228
          49 -> k = 172
          50 -> k = 12
          51 -> k = 162
          52 -> k = 39
          53 -> k = 62
          54 -> k = 108
          55 -> k = 59
          56 -> k = 4
          57 -> k = 68
          58 -> k = 209
          59 -> k = 40
          60 -> k = 129
          61 -> k = 125
          62 -> k = 158
          63 -> k = 193
          64 -> k = 71
          65 -> k = 168
          66 -> k = 84
          67 -> k = 135
          68 -> k = 175
          69 -> k = 81
          70 -> k = 210
          71 -> k = 140
          72 -> k = 191
          73 -> k = 34
          74 -> k = 118
          75 -> k = 182
          76 -> k = 29
          77 -> k = 67
          78 -> k = 248
          79 -> k = 52
          80 -> k = 181
          81 -> k = 244
          82 -> k = 229
          83 -> k = 78
          84 -> k = 48
          85 -> k = 88
          86 -> k = 119
          87 -> k = 2
          88 -> k = 43
          89 -> k = 50
          90 -> k = 199
          91 -> k = 132
          92 -> k = 36
          93 -> k = 94
          94 -> k = 150
          95 -> k = 252
          96 -> k = 207
          97 -> k = 126
          98 -> k = 15
          99 -> k = 111
          100 -> k = 152
          101 -> k = 23
          102 -> k = 249
          103 -> k = 51
          104 -> k = 64
          105 -> k = 234
          106 -> k = 73
          107 -> k = 174
          108 -> k = 141
          109 -> k = 116
          110 -> k = 77
          111 -> k = 55
          112 -> k = 22
          113 -> k = 123
          114 -> k = 114
          115 -> k = 143
          116 -> k = 147
          117 -> k = 82
          118 -> k = 189
          119 -> k = 49
          120 -> k = 151
          121 -> k = 54
          122 -> k = 30
          123 -> k = 24
          124 -> k = 93
          125 -> k = 233
          126 -> k = 164
          127 -> k = 216
          128 -> k = 26
          129 -> k = 247
          130 -> k = 223
          131 -> k = 173
          132 -> k = 171
          133 -> k = 134
          134 -> k = 70
          135 -> k = 7
          136 -> k = 243
          137 -> k = 121
          138 -> k = 222
          139 -> k = 232
          140 -> k = 18
          141 -> k = 225
          142 -> k = 136
          143 -> k = 144
          144 -> k = 69
          145 -> k = 95
          146 -> k = 133
          147 -> k = 186
          148 -> k = 226
          149 -> k = 194
          150 -> k = 97
          151 -> k = 66
          152 -> k = 3
          153 -> k = 120
          154 -> k = 105
          155 -> k = 214
          156 -> k = 117
          157 -> k = 14
          158 -> k = 89
          159 -> k = 161
          160 -> k = 167
          161 -> k = 205
          162 -> k = 139
          163 -> k = 230
          164 -> k = 213
          165 -> k = 179
          166 -> k = 87
          167 -> k = 190
          168 -> k = 185
          169 -> k = 58
          170 -> k = 236
          171 -> k = 251
          172 -> k = 165
          173 -> k = 145
          174 -> k = 10
          175 -> k = 202
          176 -> k = 79
          177 -> k = 250
          178 -> k = 131
          179 -> k = 44
          180 -> k = 148
          181 -> k = 246
          182 -> k = 41
          183 -> k = 211
          184 -> k = 156
          185 -> k = 37
          186 -> k = 17
          187 -> k = 72
          188 -> k = 204
          189 -> k = 255
          190 -> k = 27
          191 -> k = 110
          192 -> k = 113
          193 -> k = 180
          194 -> k = 1
          195 -> k = 19
          196 -> k = 198
          197 -> k = 177
          198 -> k = 149
          199 -> k = 115
          200 -> k = 215
          201 -> k = 57
          202 -> k = 153
          203 -> k = 85
          204 -> k = 20
          205 -> k = 76
          206 -> k = 103
          207 -> k = 160
          208 -> k = 47
          209 -> k = 83
          210 -> k = 31
          211 -> k = 80
          212 -> k = 61
          213 -> k = 107
          214 -> k = 8
          215 -> k = 184
          216 -> k = 155
          217 -> k = 96
          218 -> k = 75
          219 -> k = 218
          220 -> k = 112
          221 -> k = 239
          222 -> k = 240
          223 -> k = 65
          224 -> k = 6
          225 -> k = 220
          226 -> k = 92
          227 -> k = 187
          228 -> k = 16
          229 -> k = 13
          230 -> k = 91
          231 -> k = 178
          232 -> k = 212
          233 -> k = 231
          234 -> k = 224
          235 -> k = 102
          236 -> k = 28
          237 -> k = 86
          238 -> k = 127
          239 -> k = 21
          240 -> k = 128
          241 -> k = 196
          242 -> k = 183
          243 -> k = 195
          244 -> k = 98
          245 -> k = 221
          246 -> k = 63
          247 -> k = 245
          248 -> k = 254
          249 -> k = 45
          250 -> k = 166
          251 -> k = 124
          252 -> k = 74
          253 -> k = 157
          254 -> k = 35
          else -> k = 200
        }
        // Even and odd positions use separate running keys: the low byte of keyId xor purposeId
        // feeds the even key and the next byte feeds the odd key, each reduced by k modulo 256.
        // For example, a low byte of 10 with k = 30 gives -20, which becomes 236.
        val mixed = keyId xor purposeId
        var evenKey = (mixed and 0xff) - k
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - k
        if (oddKey < 0) {
          oddKey += 256
        }
        // The first char is decoded as well, even though its encoded form chose k.
        for (position in charArray.indices) {
          val code = charArray[position].code
          if (position % 2 == 0) {
            charArray[position] = (code xor evenKey).toChar()
            // After each char the key is rotated right by 3 bits within one byte and XORed with
            // the decoded char; key 9 rotates to 33, so decoding has to run in order from position
            // 0.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[position].code) and 0xff
          } else {
            charArray[position] = (code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[position].code) and 0xff
          }
        }
        // Interning lets equal decoded texts share one instance before the result is cached.
        stringCache.set(index, String(charArray).intern())
      }
      // Every later call with the same slot skips decoding and returns the cached string.
      return stringCache.get(index)!!
    }

    /**
     * Encoded entries produced by the init block; decodeString only reads them.
     */
    private val strings: Array<String?>

    /**
     * Decoded strings indexed like strings; a null slot has not been decoded yet.
     */
    private val stringCache: Array<String?>

    // Splits both encoded tables into length-prefixed segments and unmasks each into the string pool.
    init {
      // Segments from both tables are written into these nine slots in order, with count running
      // on across the two tables.
      val decoded = arrayOfNulls<String>(9)
      var count = 0
      // The first segment of this table has a fixed length of 2; each later segment is preceded by
      // one char whose code gives its length. For example, after the segment at 0..1, the char at
      // index 2 holds the next length and that segment starts at index 3.
      var table = "8`\u0010\u0086zE\u000fs\u008e\u00bfC\u00ef\u0092\u0080\u0098\u00e7\u00f1 d\u00018&Q\u00afA\u000a{BK qcc\u00f6\u00a56j\u00f6M\u00a6\u00cd\u00f9[\u00e9)5%\u00e9\u00b6\u00dc\u00ad\u0094\u0090\u0017\u0081\u00fe\u00e6W+\u0012\u0024\u001d\u0017\u00c8\u001dJ\u00a0m|\u00b5\u00e8\u00fb\u0087\u00b6\u0018\u00083\u0001\u001eD\u00eej\u000b\u000fi\u00e1b.\u00ad\u00be\u00ba\u00f2\u00cb\u00c1X|`+H\u00d7\u00dd\u0017\u0015\u00f7\u00b2p\u00f3ur\u00e4\u0085\u009f\u00053\u00cc\u00fc-\u0011\u0091?1|R0\u008a\u000b\u00cfRY\u0090\u0018D\u00a6\u0087\u008a\u00d9e\u00dd\u00d8?T\u001bG1\u0083\u00d9#8Ww\u0006\u00d2\u00aa\u0087G\u00fa\u0089\u00f8Me1\u00bd\u0091\u00fa\u00ad\u0092\u00a4%\u00a5"
      var tableLength = table.length
      var segmentLength = 2
      var position = -1
      var mask = 60
      var secondTable = false
      while (true) {
        // Skips the length char; position starts at -1 so the first segment begins at index 0.
        position++
        val chars = table.substring(position, position + segmentLength).toCharArray()
        for (offset in chars.indices) {
          // The salt cycles with period 7 and restarts at offset 0 for each segment; every char is
          // XORed with mask xor salt.
          val salt = when (offset % 7) {
            0 -> 41
            1 -> 113
            2 -> 78
            3 -> 57
            4 -> 111
            5 -> 51
            else -> 58
          }
          chars[offset] = (chars[offset].code xor (mask xor salt)).toChar()
        }
        decoded[count++] = String(chars).intern()
        position += segmentLength
        // While chars remain, the char at the new position is read as the next segment length.
        if (position < tableLength) {
          segmentLength = table[position].code
          continue
        }
        // After the second table is done, the loop ends.
        if (secondTable) {
          break
        }
        // The second table starts with a fixed first segment length of 30 and uses mask 53 instead
        // of 60.
        table = "H\u0096\u00f9\u001c\u00b4\u00dfk5\u00d5\u00e3T\u00d7\u00e45\u000bbu\u000e[\u00fbI6\u00a6\u009c\u0090\u00ed\u00fe\u001e\u00d1\u008f\u001b\u00157\u00c0\u00b9\u0094\u00a2\u00cb5\u00b6\u00c0\u00bb\u00a1\u00b1\u00fbO\u00bc\u009e2ez\u00a9\u00ce*\u0003\u00b2\u00edR"
        tableLength = table.length
        segmentLength = 30
        position = -1
        mask = 53
        secondTable = true
      }
      // Slots the tables did not fill stay null.
      strings = decoded
      // The cache starts empty and is filled only by decodeString.
      stringCache = arrayOfNulls<String>(9)
    }
  }
}
