// The calls-file verb "with": plays the rest of the line after two substitutions, so that a line can pass on what the
// game got earlier, as C# would:
//   $otp          the OTP of the latest Unity answer that carried one (nmg_session_issueOTP)
//   $(Class.m …)  the return value of that call, played first
//   $option.field a field (type, playerId, channelId, region) of the last channel connect option of the latest
//                 Unity answer that offered options (nmg_session_connectToChannel)
// e.g.  with NMGSessionUnity.nmg_session_copyPlayerIdWithOTP $otp 7
//       with NMGCipherUnity.nmg_cipher_decrypt $(NMGCipherUnity.nmg_cipher_encrypt "gold=100" 0) 0
package com.zalvovan.start;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

final class WithLine {
    private WithLine() {
    }

    static Object play(Player player, String rest) throws Exception {
        try {
            Object[] result = player.run(substitute(player, rest));
            return result.length > 0 ? result[0] : "(void)";
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    private static String substitute(Player player, String line) throws Throwable {
        if (line.contains("$otp")) line = line.replace("$otp", latestOtp());
        for (String field : new String[] {"type", "playerId", "channelId", "region"}) {
            if (!line.contains("$option." + field)) continue;
            JSONObject option = latestOption();
            line = line.replace("$option." + field, option.isNull(field) ? "null" : '"' + option.getString(field) + '"');
        }
        int start;
        while ((start = line.indexOf("$(")) >= 0) {
            int end = start + 2, depth = 1;
            boolean quoted = false;
            for (; end < line.length() && depth > 0; end++) {
                char c = line.charAt(end);
                if (c == '\\' && quoted) end++;
                else if (c == '"') quoted = !quoted;
                else if (!quoted && c == '(') depth++;
                else if (!quoted && c == ')') depth--;
            }
            Object[] inner = player.run(line.substring(start + 2, end - 1));
            String value = inner.length == 0 ? "" : String.valueOf(inner[0]);
            line = line.substring(0, start) + '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"' + line.substring(end);
        }
        return line;
    }

    private static JSONObject latestOption() throws Exception {
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                String message = UnityPlayer.messages.get(i)[2];
                if (message == null || !message.startsWith("{")) continue;
                org.json.JSONArray options = new JSONObject(message).optJSONArray("channelConnectOptionList");
                if (options != null && options.length() > 0) return options.getJSONObject(options.length() - 1);
            }
        }
        throw new IllegalStateException("no channel connect options offered yet");
    }

    private static String latestOtp() throws Exception {
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                String otp = new JSONObject(UnityPlayer.messages.get(i)[2]).optString("otp");
                if (!otp.isEmpty()) return otp;
            }
        }
        throw new IllegalStateException("no OTP issued yet");
    }
}
