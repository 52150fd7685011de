{"Images": [
{"base": "s1", "quote_text": "Every sunrise is a fresh start.", "art": "Sam Park", "quote_font": "Futura Medium", "quote_align": "center", "quote_bgcolor": "#1565c0", "fav": "40", "lic": "ccby", "img": "https://images.example.org/s1.jpg", "src": "https://example.org/photos/s1"},
{"base": "s3", "quote_text": "Look up now and then.", "art": "Mia Chen", "quote_font": "Arial Bold", "quote_uppercase": "1", "img": "https://images.example.org/s3.jpg", "src": "https://example.org/photos/s3", "lic": "cc0"},
{"base": "s5", "quote_text": "The horizon is wider than any worry.", "art": "Ann Lee", "quote_font_size": "x-large", "img": "https://images.example.org/s5.jpg", "src": "https://example.org/photos/s5", "lic": "cc0"}
]}
