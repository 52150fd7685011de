{"Images": [
{"base": "s2", "quote_text": "Clouds pass; the sky stays.", "quote_font": "Palatino", "quote_align": "bottom", "quote_bgimage": "dusk", "img": "https://images.example.org/s2.jpg", "src": "https://example.org/photos/s2", "lic": "cc0"},
{"base": "s4", "quote_text": "Calm seas start with a calm mind.", "quote_font": "Times New Roman", "quote_align": "right", "quote_font_color": "#fff8e1", "quote_bgcolor": "#37474f", "pub": "2024-06-01", "img": "https://images.example.org/s4.jpg", "src": "https://example.org/photos/s4", "lic": "cc0"},
{"base": "s6", "quote_text": "Even grey days have light in them.", "art": "Sam Park", "quote_font": "Chalkboard", "quote_bgimage": "dawn", "fav": "7", "img": "https://images.example.org/s6.jpg", "src": "https://example.org/photos/s6", "lic": "cc0"}
]}
