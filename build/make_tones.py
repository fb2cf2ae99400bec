# Writes the placeholder tracks of the screens' playlists: 0.5 s, 8 kHz, mono, 8-bit tones (0 Hz is silence).
# Run from the project root: python3 build/make_tones.py
import math, wave
TRACKS = {
    "Radio230938": (("silence.wav", 0), ("tone_440.wav", 440)),
    "Radio65032": (("tone_a.wav", 440), ("tone_b.wav", 550)),
    "Radio65041": (("tone_a.wav", 440), ("tone_b.wav", 660)),
    "Radio65570": (("silence.wav", 0), ("tone.wav", 440)),
    "Radio65572": (("tone_low.wav", 330), ("tone_high.wav", 660)),
    "Radio65603": (("tone_440.wav", 440), ("tone_880.wav", 880)),
    "Radio65604": (("tone_523.wav", 523), ("tone_659.wav", 659)),
    "Radio65613": (("tone_330.wav", 330), ("tone_660.wav", 660)),
}
for folder, tones in TRACKS.items():
    for name, freq in tones:
        w = wave.open("src/main/assets/" + folder + "/" + name, "wb")
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / 8000)) for i in range(4000)))
        w.close()
