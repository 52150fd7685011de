{"Images": [
{"base": "s1", "quote_text": "Every sunrise is a fresh start.", "art": "Sam Park", "quote_font": "Futura Medium", "quote_align": "center", "quote_bgcolor": "#1565c0", "fav": "40", "lic": "ccby", "img": "https://images.example.org/s1.jpg", "src": "https://example.org/photos/s1"},
{"base": "s2", "quote_text": "Clouds pass; the sky stays.", "quote_font": "Palatino", "quote_align": "bottom", "quote_bgimage": "dusk", "img": "https://images.example.org/s2.jpg", "src": "https://example.org/photos/s2", "lic": "cc0"},
{"base": "s3", "quote_text": "Look up now and then.", "art": "Mia Chen", "quote_font": "Arial Bold", "quote_uppercase": "1", "img": "https://images.example.org/s3.jpg", "src": "https://example.org/photos/s3", "lic": "cc0"},
{"base": "s4", "quote_text": "Calm seas start with a calm mind.", "quote_font": "Times New Roman", "quote_align": "right", "quote_font_color": "#fff8e1", "quote_bgcolor": "#37474f", "pub": "2024-06-01", "img": "https://images.example.org/s4.jpg", "src": "https://example.org/photos/s4", "lic": "cc0"},
{"base": "s5", "quote_text": "The horizon is wider than any worry.", "art": "Ann Lee", "quote_font_size": "x-large", "img": "https://images.example.org/s5.jpg", "src": "https://example.org/photos/s5", "lic": "cc0"},
{"base": "s6", "quote_text": "Even grey days have light in them.", "art": "Sam Park", "quote_font": "Chalkboard", "quote_bgimage": "dawn", "fav": "7", "img": "https://images.example.org/s6.jpg", "src": "https://example.org/photos/s6", "lic": "cc0"}
]}
