# Writes the two placeholder tracks of Radio65041's playlist: 0.5 s, 8 kHz, mono, 8-bit tones.
import math, wave
for name, freq in (("tone_a.wav", 440), ("tone_b.wav", 660)):
    w = wave.open("src/main/assets/Radio65041/" + name, "wb")
    w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
    w.writeframes(bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / 8000)) for i in range(4000)))
    w.close()
